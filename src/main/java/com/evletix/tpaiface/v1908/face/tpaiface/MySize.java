package com.evletix.tpaiface.v1908.face.tpaiface;

/**
 * Width and height of an image, in pixels.
 */
public class MySize {
    public int width;
    public int height;

    public MySize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
