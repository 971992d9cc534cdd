/*
 * Bundles a bucket name, a file name and an input stream into one value, and Lombok generates its
 * accessors.
 */
package top.blog.minio.bean;

import lombok.Data;

import java.io.InputStream;

@Data
public class MinioStreamBean {

    private String bucketName;
    private String fileName;
    private InputStream fileInputStream;

    public MinioStreamBean(String bucketName, String fileName, InputStream fileInputStream) {
        this.bucketName = bucketName;
        this.fileName = fileName;
        this.fileInputStream = fileInputStream;
    }
}
