/*
 * Spring configuration that binds BuilderMinioProperties, registers built-in file-header
 * signatures into that bean's list once the bean is injected, and exposes a MinioClient and a
 * MinioService. Both beans are created only when the application defines none of the same type.
 * The client is built from the host and credentials held in the properties' nested Config, so
 * those settings must be bound before the client bean is requested.
 */
package top.blog.minio.configuration;

import io.minio.MinioClient;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import top.blog.minio.bean.FileHexTypeBean;
import top.blog.minio.properties.BuilderMinioProperties;
import top.blog.minio.service.MinioService;
import top.blog.minio.utils.FileFormatUtil;

@Configuration
@EnableConfigurationProperties(BuilderMinioProperties.class)
@ConditionalOnClass(BuilderMinioProperties.class)
public class BuilderMinioConfiguration {

    private final static Logger log = LoggerFactory.getLogger(BuilderMinioConfiguration.class);

    @Autowired
    BuilderMinioProperties builderMinioProperties;

    /**
     * Runs after builderMinioProperties is injected, so the list it fills is the bound bean's own
     * list. Each run appends entries without checking for existing ones.
     */
    @PostConstruct
    public void startConfiguration() {
        initialFileHexType();
    }

    @Bean
    @ConditionalOnMissingBean
    public MinioClient minioClient() {

        // Config starts as a new instance in the properties class, so this fires only if it was
        // explicitly set to null; the throw stops context startup.
        if (builderMinioProperties.getConfig() == null) {
            throw new NullPointerException("Minio配置信息为空，请创建配置信息");
        }

        log.info("minio系统启动完成...");
        log.info("连接地址:" + builderMinioProperties.getConfig().getHost());
        return MinioClient.builder()
                .endpoint(builderMinioProperties.getConfig().getHost())
                .credentials(builderMinioProperties.getConfig().getUsername(),
                        builderMinioProperties.getConfig().getPassword())
                .build();
    }

    /**
     * An application-defined MinioService takes the place of this default.
     */
    @Bean
    @ConditionalOnMissingBean
    public MinioService minioService() {
        return new MinioService();
    }

    /**
     * 注册内置的文件头（十六进制魔数）类型，部分类型带有预览使用的内容类型
     */
    private void initialFileHexType() {
        // This is the same mutable list held by the properties bean. Additions are visible through
        // getFileHexTypeList and getInstance, and they come after any entries bound from
        // configuration.
        List<FileHexTypeBean> fileHexTypeList = builderMinioProperties.getFileHexTypeList();
        // The five-argument form adds a preview content type; the three-argument entries from zip
        // onward carry none.
        fileHexTypeList.add(new FileHexTypeBean("jpg", "FFD8FF", FileFormatUtil.IMAGE, true, "image/jpeg"));
        fileHexTypeList.add(new FileHexTypeBean("png", "89504E47", FileFormatUtil.IMAGE, true, "image/png"));
        fileHexTypeList.add(new FileHexTypeBean("gif", "47494638", FileFormatUtil.IMAGE, true, "image/gif"));
        fileHexTypeList.add(new FileHexTypeBean("tif", "49492A00", FileFormatUtil.IMAGE, true, "image/tiff"));
        fileHexTypeList.add(new FileHexTypeBean("bmp", "424D", FileFormatUtil.IMAGE, true, "image/bmp"));
        fileHexTypeList.add(new FileHexTypeBean("webp", "524946", FileFormatUtil.IMAGE, true, "image/webp"));
        fileHexTypeList.add(new FileHexTypeBean("ico", "000001000", FileFormatUtil.IMAGE, true, "image/x-icon"));
        fileHexTypeList.add(new FileHexTypeBean("pdf", "255044462D312E", FileFormatUtil.TXT, true, "application/pdf"));
        fileHexTypeList.add(new FileHexTypeBean("html", "3C21444F", FileFormatUtil.TXT, true, "text/html"));
        fileHexTypeList.add(new FileHexTypeBean("zip", "504B0304", FileFormatUtil.ZIP));
        fileHexTypeList.add(new FileHexTypeBean("rar", "52617221", FileFormatUtil.ZIP));
        fileHexTypeList.add(new FileHexTypeBean("avi", "41564920", FileFormatUtil.VIDEO));
        fileHexTypeList.add(new FileHexTypeBean("ram", "2E7261FD", FileFormatUtil.VIDEO));
        fileHexTypeList.add(new FileHexTypeBean("rm", "2E524D46", FileFormatUtil.VIDEO));
    }

}
