/*
 * Maps a file name to a MIME type, and identifies a file's type by matching its leading bytes
 * against the hex signatures in the configured type list. The first 20 bytes become one uppercase
 * hex string, and the first configured entry whose hex is a prefix of it is returned.
 */
package top.blog.minio.utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

import top.blog.minio.bean.FileHexTypeBean;
import top.blog.minio.properties.BuilderMinioProperties;

public class FileFormatUtil {
    // 图片
    public static final String IMAGE_CONTENT_TYPE = "image/jpeg";
    // 文本
    public static final String TXT_CONTENT_TYPE = "text/plain";
    // pdf
    public static final String PDF_CONTENT_TYPE = "application/pdf";
    // 下载
    public static final String DOWN_CONTENT_TYPE = "application/octet-stream";
    // 图片
    public static final int IMAGE = 1;
    // 视频
    public static final int VIDEO = 2;
    // 音频
    public static final int AUDIO = 3;
    // exe
    public static final int EXE = 4;
    // txt
    public static final int TXT = 5;
    // 压缩包
    public static final int ZIP = 6;

    /**
     * 文件名称后缀转为MIME类型
     *
     * @param fileName
     * @return
     */
    public static String fileNameFormatType(String fileName) {
        // Looks the type up from the name's extension; a name Spring cannot map, such as "README",
        // falls back to "application/octet-stream".
        return MediaTypeFactory.getMediaType(fileName)
                .orElse(MediaType.APPLICATION_OCTET_STREAM).toString();
    }

    /**
     * 根据文件头的十六进制内容匹配配置中的文件类型，未匹配时返回空对象
     *
     * @param buf
     * @return
     */
    public static FileHexTypeBean fileFormatTypeHandler(byte[] buf) {
        List<FileHexTypeBean> fileHexTypeList = BuilderMinioProperties.getInstance().getFileHexTypeList();
        if (fileHexTypeList.size() > 0) {
            // Twenty bytes give 40 hex characters, so a longer signature cannot match. Configured
            // hex must be uppercase, because startsWith compares case by case.
            String hex = bytesToHexString(buf, 20).toUpperCase();
            // Entries are tried in list order and the first prefix wins, so a shorter signature
            // listed earlier shadows a longer one that starts the same way.
            for (int i = 0; i < fileHexTypeList.size(); i++) {
                FileHexTypeBean itemBean = fileHexTypeList.get(i);
                String hexStr = itemBean.getHex();
                if (hex.startsWith(hexStr)) {
                    return itemBean;
                }
            }
        }
        // An empty bean tells callers that no signature matched.
        return new FileHexTypeBean();
    }


    /**
     * 字节数组逐个转为两位十六进制字符串
     *
     * @param bytes
     * @return
     */
    public static List<String> bytesToHexString(byte[] bytes) {
        List<String> hexList = new ArrayList<>();
        for (int i = 0; i < bytes.length; i++) {
            // %02x prints a negative byte as its unsigned value, so (byte)-1 becomes "ff".
            String hex = String.format("%02x", bytes[i]);
            hexList.add(hex);
        }
        return hexList;
    }

    /**
     * 字节数组前index个字节转为十六进制字符串
     *
     * @param bytes
     * @param index
     * @return
     */
    public static String bytesToHexString(byte[] bytes, int index) {
        String hexString = "";
        // Clamps the count to the array: a 3-byte array with index 20 yields 6 hex characters.
        if (bytes.length < index) {
            index = bytes.length;
        }
        for (int i = 0; i < index; i++) {
            String hex = String.format("%02x", bytes[i]);
            hexString += hex;
        }
        return hexString;
    }

}
