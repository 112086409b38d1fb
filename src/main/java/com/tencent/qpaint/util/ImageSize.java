/*
 * Mutable pair of pixel dimensions; both fields can be reassigned after construction.
 */
package com.tencent.qpaint.util;

/**
 * A width and a height in pixels.
 */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
