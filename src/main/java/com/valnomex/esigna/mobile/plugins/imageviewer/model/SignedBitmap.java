/*
 * Keeps a file path alongside a byte array in one serializable object.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer.model;

import java.io.Serializable;

public class SignedBitmap implements Serializable {
    private byte[] bytes;
    private String filePath;

    /**
     * Stores the array itself, not a copy, so later changes to it show through getBytes.
     */
    public SignedBitmap(String filePath, byte[] bytes) {
        this.filePath = filePath;
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
