package com.evletix.tpaiface.v1908.face.tpaiface;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtils {

    /**
     * Converts an NV21 camera frame (full-size Y plane, then interleaved V/U at half resolution)
     * to an ARGB_8888 bitmap of the same size.
     */
    public static Bitmap yuv2bitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frame_size = width * height;
        for (int j = 0; j < height; j++) {
            int uv_row = frame_size + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = (nv21[j * width + i] & 0xff) - 16;
                int uv = uv_row + (i & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                if (y < 0) {
                    y = 0;
                }
                int y1192 = 1192 * y;
                int r = clamp_18bit(y1192 + 1634 * v);
                int g = clamp_18bit(y1192 - 833 * v - 400 * u);
                int b = clamp_18bit(y1192 + 2066 * u);
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp_18bit(int value) {
        return value < 0 ? 0 : (value > 262143 ? 262143 : value);
    }

    /**
     * Returns a new bitmap rotated clockwise by angle degrees; the input is left as it is.
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
