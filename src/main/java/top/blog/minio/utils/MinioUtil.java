/*
 * Rebuilds a multipart-style Etag from concatenated per-part md5 hex strings.
 */
package top.blog.minio.utils;

import java.util.HexFormat;

import org.springframework.util.DigestUtils;

public class MinioUtil {

    /**
     * 由各分块的md5(十六进制，依次拼接)计算Minio的Etag：一块时即为该md5，
     * 多块时为各块二进制md5拼接后的md5，再加上"-块数"
     *
     * @param partMd5s 各分块md5的十六进制拼接
     * @return Minio的Etag
     */
    public static String eTagAuto(String partMd5s) {
        // Each part adds 32 hex characters, so 64 characters give a count of 2. The result is then
        // the md5 of the 32 raw bytes, followed by "-2".
        int count = partMd5s.length() / 32;
        if (count <= 1) {
            return partMd5s;
        }
        return DigestUtils.md5DigestAsHex(HexFormat.of().parseHex(partMd5s)) + "-" + count;
    }
}
