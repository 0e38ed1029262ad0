package com.welrovik.gifstory.model;

/**
 * One camera preview frame: its bytes in the given ImageFormat, its size and the camera's
 * orientation in degrees.
 */
public class FrameData {
    private byte[] bytes;
    private final int format;
    private final int width;
    private final int height;
    private final int orientation;

    public FrameData(byte[] bytes, int format, int width, int height, int orientation) {
        this.bytes = bytes;
        this.format = format;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }
}
