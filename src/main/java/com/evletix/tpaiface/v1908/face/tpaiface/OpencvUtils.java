package com.evletix.tpaiface.v1908.face.tpaiface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class OpencvUtils {

    /**
     * Aligns the face: with 68 landmarks the image is turned about the face centre so that the
     * line between the eye centres (points 36-41 and 42-47) is level. Without landmarks the result
     * is an unrotated copy. Always returns a new bitmap of the input's size.
     */
    public static Bitmap rotate(Bitmap image, DlibFace68Points points) {
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Matrix matrix = new Matrix();
        if (points != null && points.point_count() == 68) {
            float left_x = 0, left_y = 0, right_x = 0, right_y = 0;
            for (int i = 0; i < 6; i++) {
                left_x += points.x(36 + i);
                left_y += points.y(36 + i);
                right_x += points.x(42 + i);
                right_y += points.y(42 + i);
            }
            double angle = Math.toDegrees(Math.atan2((right_y - left_y) / 6, (right_x - left_x) / 6));
            Rect face = points.small_rect;
            float cx = face.isEmpty() ? image.getWidth() / 2f : face.exactCenterX();
            float cy = face.isEmpty() ? image.getHeight() / 2f : face.exactCenterY();
            matrix.postRotate((float) -angle, cx, cy);
        }
        canvas.drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
