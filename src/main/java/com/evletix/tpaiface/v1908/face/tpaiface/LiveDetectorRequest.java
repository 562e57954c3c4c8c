package com.evletix.tpaiface.v1908.face.tpaiface;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * One call of DlibFaceDetector.detect_face: the action, the image (bitmap or file path), an
 * optional second image, the focus rectangle and caption text.
 */
public class LiveDetectorRequest {
    public int action_id = -1;
    public boolean rotate = false;
    public Bitmap image_rgb;
    public String image_path;
    public Bitmap image_rgb2;
    public String caption_list;
    /**
     * Empty means no focus area.
     */
    public Rect focus_rect = new Rect();
    /**
     * The scale settings start from the detector's current static settings, so a caller that
     * set those statics (e.g. BlurDetector) keeps them unless it sets these fields.
     */
    public boolean scale_enable = DlibFaceDetector.SCALE_ENABLE;
    public int scale_image_width = DlibFaceDetector.m_model_image_width;
}
