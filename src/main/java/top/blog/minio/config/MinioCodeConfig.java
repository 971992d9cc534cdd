/*
 * Defines the default error codes as public fields of one object, each pairing a number with a
 * message. Lombok also generates getters such as getFileSizeException, and RestMinioType calls
 * these.
 */
package top.blog.minio.config;

import lombok.Data;

/**
 * 配置错误码
 */
@Data
public class MinioCodeConfig {
    //文件不存在
    public Code fileNotException = new Code(40100, "文件不存在");
    //文件解析异常
    public Code fileAnalysisException = new Code(40200, "文件解析异常");
    //文件地址异常
    public Code fileAddressException = new Code(40300, "文件地址异常");
    public Code fileSizeException = new Code(40400,"文件超出限制大小");
    public Code fileMd5Exception = new Code(40500,"文件标识不符合");
    public Code fileReadException = new Code(40600,"文件读取异常");
    public Code fileDownException = new Code(40700,"文件下载异常");
    public Code fileBuildException = new Code(41000,"文件构建异常");

    @Data
    public static class Code {
        /**
         * These fields are package-private, so RestMinioType in the same package reads code and
         * message directly.
         */
        int code;
        String message;

        public Code(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
