/*
 * Pixel buffer and sizes for one image prepared by build_image_bytes, with its scale factor and
 * both original and scaled dimensions.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

public class DlibFaceDetectorImageBytes {
    public int[] m_image_rgb_pixels;
    public int m_image_rgb_pixels_len;

    public int width = 0;
    public int height = 0;
    public float scale = 0;

    public int rgb_h = 0;
    public  int rgb_w = 0;

    public int scale_width = 0;
    public int scale_height = 0;
}
