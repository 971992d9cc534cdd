/*
 * Returned by upload and onlyUpload; url begins with the configured add-url-host.
 */
package top.blog.minio.bean;

import lombok.Data;

/**
 * 上传结果：文件地址、对象的Etag和文件名
 */
@Data
public class MinioUploadBean {

    private String url;
    private String etag;
    private String fileName;
}
