/*
 * Copies an input stream to an output stream in fixed-size chunks, optionally sniffing the file
 * type first. getFileContentType reads the first chunk into the shared buffer and records its
 * length, and a later write sends those bytes before copying the rest. Call setByteLength before
 * either call for the size to apply.
 */
package top.blog.minio.utils;

import java.io.InputStream;
import java.io.OutputStream;

import top.blog.minio.bean.FileHexTypeBean;

public class FileStreamUtil {
    private InputStream inputStream;
    private OutputStream outputStream;
    private int byteLength = 1024;
    private byte[] buf;
    private int length = 0;

    public FileStreamUtil(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public FileStreamUtil setByteLength(int byteLength) {
        this.byteLength = byteLength;
        return this;
    }

    public FileStreamUtil write() throws Exception {
        if (buf == null) {
            buf = new byte[byteLength];
        }
        // 判断是否读过流
        else if (length > 0) {
            outputStream.write(buf, 0, length);
        }
        // At end of stream read returns -1, leaving length negative, so a repeated write does not
        // resend the buffer.
        while ((length = inputStream.read(buf)) > 0) {
            outputStream.write(buf, 0, length);
        }
        outputStream.flush();
        return this;
    }

    public FileHexTypeBean getFileContentType() throws Exception {
        buf = new byte[byteLength];
        // readNBytes fills the buffer unless the stream ends first, so short files give a smaller
        // length.
        length = inputStream.readNBytes(buf, 0, buf.length);
        return FileFormatUtil.fileFormatTypeHandler(buf);
    }

    public void close() throws Exception {
        inputStream.close();
        outputStream.close();
    }
}
