/*
 * Carries the parts resolveFileAddress splits an address into; md5 stays null for plain paths.
 */
package top.blog.minio.bean;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 文件地址解析结果：桶名称、文件名、md5(可为空)和对象名
 */
@Data
@AllArgsConstructor
public class MinioFileBean {

    private String bucketName;
    private String fileName;
    private String md5;
    private String objectName;
}
