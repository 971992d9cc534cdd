/*
 * Runs a Spring Boot web app that puts the starter's MinioService behind three HTTP endpoints:
 * uploading into the default bucket, and downloading or previewing a file by its address. Uploads
 * go through onlyUpload, so each object is stored under its content md5.
 */
package example;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import top.blog.minio.bean.MinioUploadBean;
import top.blog.minio.service.MinioService;

/**
 * Plays the host application's part: the starter comes in through its spring.factories.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    @Autowired
    MinioService minioService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/upload")
    public MinioUploadBean upload(@RequestParam("file") MultipartFile file) throws Exception {
        // This runs on every upload, and it returns false when the bucket already exists.
        minioService.makeBucket(MinioService.DEFAULT_BUCKET_NAME);
        // No md5 is passed, so a file larger than the configured e-tag split size is refused.
        return minioService.onlyUpload(MinioService.DEFAULT_BUCKET_NAME, file.getOriginalFilename(), file);
    }

    @GetMapping("/download")
    public void download(@RequestParam String url) throws Exception {
        // There is no response parameter because the service writes the file into the current
        // request's response, which it finds through the request context.
        minioService.download(url);
    }

    @GetMapping("/preview")
    public void preview(@RequestParam String url) throws Exception {
        minioService.preview(url);
    }
}
