/*
 * Holds one file-type entry with a name, a hex string, an integer type, a preview flag and a
 * content type, and Lombok generates its accessors.
 */
package top.blog.minio.bean;

import lombok.Data;

/**
 * 类名：FileHexTypeBean
 * <p>
 * 用于判断文件前缀 校验文件是否匹配
 *
 */
@Data
public class FileHexTypeBean {
    private String name;
    private String hex;
    private int type;
    /**
     * A field keeps its default when a constructor does not set it, so only the five-argument
     * constructor sets preview.
     */
    private boolean preview = false;
    private String contentType = "application/octet-stream";


    public FileHexTypeBean() {
    }

    public FileHexTypeBean(String name, String hex, int type) {
        this.name = name;
        this.hex = hex;
        this.type = type;
    }

    public FileHexTypeBean(String name, String hex, int type, String contentType) {
        this.name = name;
        this.hex = hex;
        this.type = type;
        this.contentType = contentType;
    }

    public FileHexTypeBean(String name, String hex, int type, boolean preview, String contentType) {
        this.name = name;
        this.hex = hex;
        this.type = type;
        this.contentType = contentType;
        this.preview = preview;
    }
}
