/*
 * Binds settings under the prefix blog.builder.minio and, once initialised, publishes the bound
 * bean through a static accessor for code that has no injection. The nested Config holds the
 * connection and URL settings. The file-header list starts empty and is filled by the
 * configuration class at startup.
 */
package top.blog.minio.properties;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

import top.blog.minio.bean.FileHexTypeBean;
import top.blog.minio.config.MinioCodeConfig;

@ConfigurationProperties(prefix = "blog.builder.minio")
@Data
public class BuilderMinioProperties {

    /**
     * Null until initial() runs; if several instances are initialised, the last one wins.
     */
    private static BuilderMinioProperties instance;

    private boolean allowCross = true;

    private boolean enableService = true;

    /**
     * 是否直接认识设置预览用户头信息，这里是自动识别后缀的
     */
    private boolean previewUseHexType = false;

    /**
     * 根据头是否使用默认类型，默认开启
     */
    private boolean previewUseDefaultSuffix = true;

    private String previewCompulsoryType = "image/jpeg";

    /**
     * 是否强制使用某种类型，此方案和上面的冲突，只存在强制对某种类型进行指定
     */
    private boolean previewUseCompulsoryType = false;

    /**
     * Non-null by default, so getConfig only returns null if a caller replaces it.
     */
    private Config config = new Config();

    @NestedConfigurationProperty
    private MinioCodeConfig minioCodeConfig = new MinioCodeConfig();

    /**
     * Entries bound from configuration come first; built-in signatures are appended after them.
     */
    private List<FileHexTypeBean> fileHexTypeList = new ArrayList<>();

    /**
     * Init callbacks run after property binding, so the published instance already holds the bound
     * values.
     */
    @PostConstruct
    public void initial() {
        instance = this;
    }

    public static BuilderMinioProperties getInstance() {
        return instance;
    }

    @Data
    public static class Config {
        private String username;
        private String password;

        private String host;

        /**
         * Evaluates to 300, while the next default evaluates to 80,000.
         */
        private Integer cacheFileTime = 60 * 5;
        private Integer cachePictureTime = 1000 * 80;

        private boolean defaultBucket = true;

        /**
         * 将生成的地址拼接的host替换为配置文件的host
         */
        private String addUrlHost = "";

        /**
         * 是否对生成的地址进行编码解码再拼接
         */
        private boolean addressUrlEncoder = false;

        /**
         * 分块大小，单位字节，5M
         */
        private long eTagSplitSize = 5 * 1024 * 1024;

        /**
         * 是否在上传办结后对上传的文件进行本地校准，做差异对比
         */
        private boolean downloadTheCalibrationFile = false;

        /**
         * Strips a single trailing slash, so "a/" becomes "a" but "a//" keeps one slash; a null
         * argument fails at endsWith.
         */
        public void setHost(String host) {
            this.host = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        }
    }

}
