/*
 * Single-method callback that receives one value of type T.
 */
package top.blog.minio.impl;

public interface OnMinioArgListener<T> {
    void onCall(T args);
}
