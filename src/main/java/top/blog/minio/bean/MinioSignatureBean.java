/*
 * Tells preSignatureUpload which object to sign, for which HTTP method, and for how long.
 */
package top.blog.minio.bean;

import lombok.Data;

/**
 * 预签名参数
 */
@Data
public class MinioSignatureBean {

    /**
     * 1为GET，2为POST，其余为PUT
     */
    private int method;
    private String bucketName;
    private String fileName;
    /**
     * 有效时间，单位秒
     */
    private int expiry;
}
