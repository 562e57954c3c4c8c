/*
 * Static Bitmap helpers used around the detection results. saveBitmap writes a JPEG at quality 100
 * under a directory and leaves an existing file of the same name alone; readBitmap decodes path +
 * "/" + name. toGrayscale draws through a zero-saturation color matrix, and scaleBitmap shrinks an
 * image so its longer edge is at most 360 pixels, returning the factor with it. File errors are
 * printed and swallowed, so callers see null or nothing rather than an exception.
 */
package com.evletix.tpaiface_doublerecording.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.evletix.tpaiface_doublerecording.ScaleBitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    /**
     * Longest edge in pixels that scaleBitmap leaves unscaled.
     */
    private static final int MAX_EDGE_VALUE = 360;
    private static final int TEXT_SIZE_ONE = 15;
    private static final int TEXT_SIZE_TWO = 12;
    private static final double TEXT_SIZE_THREE = 10.5;

    //保存图片
    public static void saveBitmap(Bitmap bitmap, String path, String file_name) {
        File dir_file = new File(path,file_name);
        // An existing file is never overwritten, so a second save under the same name keeps the
        // first image.
        if (dir_file.exists()) {
            return;
        }
        try {
            FileOutputStream outputStream = new FileOutputStream(dir_file);
            try {
                // A null bitmap throws NullPointerException here, which neither catch below
                // handles, so it reaches the caller.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            } finally {
                // Closing in finally releases the stream even when compress or flush throws.
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //读取图片
    public static Bitmap readBitmap(String path, String file_name) {
        // Stays null when the file is missing, cannot be read, or decodeStream cannot decode it.
        Bitmap bitmap = null;
        try {
            FileInputStream inputStream = new FileInputStream(path + "/" + file_name);
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /*
     * 图片灰度化
     */
    public static Bitmap toGrayscale(Bitmap bmp) {
        int width, height;
        height = bmp.getHeight();
        width = bmp.getWidth();
        // RGB_565 keeps no alpha channel, so transparent areas of the source come out opaque.
        Bitmap desBitmap  = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(desBitmap );
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.0f);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        canvas.drawBitmap(bmp, 0, 0, paint);
        return desBitmap ;
    }

    //scale_bitmap
    public static ScaleBitmap scaleBitmap(Bitmap srcBmp) {
        // Stays 1.0 when both edges are already at most 360.
        float scale = 1.0f;
        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();
        Matrix matrix  = new Matrix();

        Bitmap desBitmap  = srcBmp;


        if (width <= MAX_EDGE_VALUE && height <= MAX_EDGE_VALUE) {
            // 无需缩放
        } else {

            // Divides by the longer edge: 720x480 gives 360/720 = 0.5, so the result is 360x240.
            scale = MAX_EDGE_VALUE * 1.0f / (width > height ? width : height);
        }

        // With scale 1.0 no copy is made and desBitmap is srcBmp itself.
        if (scale != 1.0f) {
            matrix.setScale(scale, scale);
            try {
                desBitmap = Bitmap.createBitmap(srcBmp, 0, 0, width, height,
                        matrix, false);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the ScaleBitmap still carries the computed scale but a null bitmap.
                desBitmap = null;
            }
        }

        ScaleBitmap scaleBitmap = new ScaleBitmap(scale,desBitmap);

        return scaleBitmap;

    }
}
