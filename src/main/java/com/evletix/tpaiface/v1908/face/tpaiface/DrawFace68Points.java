/*
 * Draws a 68-point landmark set as connected green lines on a canvas. The three-argument form
 * walks the points in consecutive groups of 17, 5, 5, 4, 5, 6, 6 and 20, which together cover
 * indices 0 to 67. The five-argument form joins each point in a range to the next.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DrawFace68Points {
    /**
     * Draws end minus start segments, joining point start through point end inclusive; with start
     * 0 and end 16 it links points 0 to 16.
     */
    public void draw_68pionts(Canvas canvas, Bitmap bitmap, DlibFace68Points points, int start, int end) {
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2L);
        paint.setTextSize((float) 3L);
        for (int i = start; i < end; i++) {
            canvas.drawLine(points.x(i), points.y(i), points.x(i + 1), points.y(i + 1), paint);
        }

    }
    public void draw_68pionts(Canvas canvas, Bitmap bitmap, DlibFace68Points points) {
        int index = 0;
        int cnt = 17;
        // Passing index + cnt - 1 as end keeps each group an open polyline with no segment linking
        // it to the next group.
        draw_68pionts(canvas, bitmap, points, index, index + cnt - 1);
        index += cnt;
        cnt = 5;
        draw_68pionts(canvas, bitmap, points, index, index + cnt - 1);
        index += cnt;
        cnt = 5;
        draw_68pionts(canvas, bitmap, points, index, index + cnt - 1);
        index += cnt;
        cnt = 4;
        draw_68pionts(canvas, bitmap, points, index, index + cnt - 1);
        index += cnt;
        cnt = 5;
        draw_68pionts(canvas, bitmap, points, index, index + cnt - 1);
        index += cnt;
        cnt = 6;
        draw_68pionts(canvas, bitmap, points, index, index + cnt - 1);
        index += cnt;
        cnt = 6;
        draw_68pionts(canvas, bitmap, points, index, index + cnt - 1);
        index += cnt;
        cnt = 20;
        draw_68pionts(canvas, bitmap, points, index, index + cnt - 1);
    }
}
