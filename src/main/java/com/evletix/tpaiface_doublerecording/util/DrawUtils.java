/*
 * Renders an annotated copy of a detection result's original image. It outlines each detected box
 * in a color chosen by image type, and for type 1 by rect_type, labelling each box with quality,
 * size and iou. It then writes a column of black text on the left: image size, the focus
 * rectangle, a detection summary, every box, the stage timings and the drawing time. It returns
 * null when the result has no original image; TPRedrawPictures calls it before saving.
 */
package com.evletix.tpaiface_doublerecording.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evletix.tpaiface_doublerecording.TPDoubleRecordingResult;

public class DrawUtils {

    private static final String TAG = "DrawUtils";
    /**
     * Used both as the text size and as the vertical spacing between text lines.
     */
    private static int text_height = 35;

    public static Bitmap draw_face(TPDoubleRecordingResult detect_result, Rect rect, int face_bitmap_index, int total_time){
        if(detect_result.getOriginImage() == null){
            return null;
        }

        long now_time = System.currentTimeMillis();

        // A mutable copy is drawn on, so the result's own original image is not changed.
        Bitmap merge_result_bp = detect_result.getOriginImage().copy(detect_result.getOriginImage().getConfig(),true);
        Canvas canvas = new Canvas(merge_result_bp);

        Paint paint = new Paint();
        // Index 0 draws red, index 2 white, index 1 yellow, blue or green for rect_type 0, 1 or
        // anything else; any other index keeps Paint's default black.
        if (face_bitmap_index == 0) {
            paint.setColor(Color.RED);
        } else if (face_bitmap_index == 1) {
            if (detect_result.rect_type == 0) {
                paint.setColor(Color.YELLOW);
            } else if (detect_result.rect_type == 1) {
                paint.setColor(Color.BLUE);
            } else {
                paint.setColor(Color.GREEN);
            }
        } else if (face_bitmap_index == 2) {
            paint.setColor(Color.WHITE);
        }
        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(text_height);
        // STROKE outlines the boxes instead of filling them, and the labels are drawn in the same
        // stroke style.
        paint.setStyle(Paint.Style.STROKE);

        int face_counts = detect_result.object.length;
        for (int i = 0; i < face_counts; ++i) {
            canvas.drawRect(detect_result.object[i], paint);
            // quality must be at least as long as object; a box of quality 87, 120x150 pixels with
            // iou 3 is labelled "87_120_150_3".
            String face_score = String.format("%d_%d_%d_%d", detect_result.quality[i], detect_result.object[i].width(), detect_result.object[i].height(), detect_result.iou);
            canvas.drawText(face_score, detect_result.object[i].left, detect_result.object[i].top - 10, paint);
        }

        // 35 * 2.5 = 87.5 truncates to 87 pixels, the offset above the first info line.
        int anchor_detect_rect_height = (int) (text_height * 2.5);

        Paint paint_info = new Paint();
        paint_info.setColor(Color.BLACK);
        paint_info.setStrokeWidth(1);
        paint_info.setTextSize(text_height);
        // Post-incremented after each line, so baselines fall at 87 + 35*n: 122 for the first
        // line, 157 for the second.
        int text_line = 1;

        int left_space = 5;
        String picture_width_height_info = String.format("采集图像宽%d,采集图像高%d", detect_result.getOriginImage().getWidth(), detect_result.getOriginImage().getHeight());
        String anchor_detect_rect_info = null;
        if (face_bitmap_index != 0) {
            anchor_detect_rect_info = String.format("聚焦框坐标：%s", rect);
        }

        // Shows, in order, the box count, the lowest quality (-1 when quality is empty),
        // bestObjectNumber and bestQuality.
        String detect_info = String.format("(%d,%d,%d,%d)", detect_result.object.length, minQuality(detect_result.quality), detect_result.bestObjectNumber, detect_result.bestQuality);
        String total_detect_time_info = String.format("总耗时(毫秒):%d", total_time);
        // time must hold at least three entries: preprocessing, detection and sharpness.
        String preprocess_time_info = String.format("预处理耗时(毫秒):%d", detect_result.time[0]);
        String detect_time_info = String.format("检测耗时(毫秒):%d", detect_result.time[1]);
        String best_quality_time_info = String.format("清晰度耗时(毫秒):%d", detect_result.time[2]);

        canvas.drawText(picture_width_height_info, left_space, anchor_detect_rect_height + text_height * text_line++, paint_info);
        // The focus rectangle is drawn only for indices 1 and 2, matching when
        // anchor_detect_rect_info was built.
        if (face_bitmap_index == 1 || face_bitmap_index == 2) {
            Paint anchor_paint = new Paint();
            anchor_paint.setStrokeWidth(1);
            anchor_paint.setStyle(Paint.Style.STROKE);
            anchor_paint.setColor(Color.parseColor("#FF8C00"));
            canvas.drawRect(rect, anchor_paint);
            canvas.drawText(anchor_detect_rect_info, left_space, anchor_detect_rect_height + text_height * text_line++, paint_info);
        }
        canvas.drawText(detect_info, left_space, anchor_detect_rect_height + text_height * text_line++, paint_info);

        // One text line per box, so the info column grows with the number of detections.
        for (Rect face_rect : detect_result.object) {
            String rect_info = face_rect.toString();
            canvas.drawText(rect_info, left_space, anchor_detect_rect_height + text_height * text_line++, paint_info);
        }
        canvas.drawText(total_detect_time_info, left_space, anchor_detect_rect_height + text_height * text_line++, paint_info);
        canvas.drawText(preprocess_time_info, left_space, anchor_detect_rect_height + text_height * text_line++, paint_info);
        canvas.drawText(detect_time_info, left_space, anchor_detect_rect_height + text_height * text_line++, paint_info);
        canvas.drawText(best_quality_time_info, left_space, anchor_detect_rect_height + text_height * text_line++, paint_info);

        // Measured from the start of the method, so it covers the bitmap copy and every draw
        // before this line.
        String draw_bitmap_time_info = String.format("画图片耗时(毫秒):%d", (System.currentTimeMillis() - now_time));
        canvas.drawText(draw_bitmap_time_info, left_space, anchor_detect_rect_height + text_height * text_line++, paint_info);
        return merge_result_bp;
    }

    /**
     * Scans for the smallest value, returning -1 for an empty array; {80, 65, 90} gives 65.
     */
    private static int minQuality(int[] quality){
        int min_value = -1;
        if (quality.length > 0) {
            min_value = quality[0];
            for (int q : quality) {
                if (min_value > q) {
                    min_value = q;
                }
            }
        }
        return min_value;
    }

    /**
     * Same scan for the largest value, -1 when empty, returned boxed as an Object.
     */
    private static Object maxQuality(int[] quality){
        int max_value = -1;
        if (quality.length > 0) {
            max_value = quality[0];
            for (int q : quality) {
                if (max_value < q) {
                    max_value = q;
                }
            }
        }
        return max_value;
    }
}
