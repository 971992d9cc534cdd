/*
 * Turns each configured error code into an enum constant that implements RestCodeImpl. When the
 * enum class is initialised, each constant copies its number and message from the MinioCodeConfig
 * held by BuilderMinioProperties.getInstance(). Later changes to that config's fields are
 * therefore not seen by the constants.
 */
package top.blog.minio.config;

import top.blog.core.restfulBody.implement.RestCodeImpl;
import top.blog.minio.properties.BuilderMinioProperties;

public enum RestMinioType implements RestCodeImpl {
    /**
     * The config is read once, when RestMinioType is first used, so it has to be set up before
     * then.
     */
    FILE_NOT_EXCEPTION(BuilderMinioProperties.getInstance().getMinioCodeConfig().getFileNotException()),
    FILE_ANALYSIS_EXCEPTION(BuilderMinioProperties.getInstance().getMinioCodeConfig().getFileAnalysisException()),
    FILE_ADDRESS_EXCEPTION(BuilderMinioProperties.getInstance().getMinioCodeConfig().getFileAddressException()),
    FILE_SIZE_EXCEPTION(BuilderMinioProperties.getInstance().getMinioCodeConfig().getFileSizeException()),
    FILE_MD5_EXCEPTION(BuilderMinioProperties.getInstance().getMinioCodeConfig().getFileMd5Exception()),
    FILE_READ_EXCEPTION(BuilderMinioProperties.getInstance().getMinioCodeConfig().getFileReadException()),
    FILE_DOWN_EXCEPTION(BuilderMinioProperties.getInstance().getMinioCodeConfig().getFileDownException()),
    FILE_BUILD_EXCEPTION(BuilderMinioProperties.getInstance().getMinioCodeConfig().getFileBuildException());
    private String message;
    private int code;

    /**
     * Copies the values instead of keeping the Code, which fixes the constant at the values read
     * during class initialisation.
     */
    RestMinioType(MinioCodeConfig.Code code) {
        this.message = code.message;
        this.code = code.code;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
