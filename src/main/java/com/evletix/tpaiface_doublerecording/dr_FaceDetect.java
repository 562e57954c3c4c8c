/*
 * Wraps a single LiveDetector for double-recording checks. live_detector_init logs the version and
 * build time, sets one detector config value and initializes the detector with the model folder.
 * Each of the three detect methods builds a fresh LiveDetectorRequest with scale_enable off and
 * passes it to the same ld.detect_face call. They differ only in whether they also set a focus
 * rectangle or caption text.
 */
package com.evletix.tpaiface_doublerecording;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evletix.tpaiface.v1908.face.tpaiface.DebugHelper;
import com.evletix.tpaiface.v1908.face.tpaiface.DlibFaceDetector;
import com.evletix.tpaiface.v1908.face.tpaiface.LiveDetector;
import com.evletix.tpaiface.v1908.face.tpaiface.LiveDetectorRequest;
import com.evletix.tpaiface.v1908.face.tpaiface.LiveDetectorResult;
import com.evletix.tpaiface.v1908.face.tpaiface.TPLog;

class dr_FaceDetect {
    private static final String TAG = "dr_FaceDetect";

    LiveDetector ld = new LiveDetector();


    /**
     * Splits the native build-time string at index 8 into date and time and reformats it, so a
     * yyyyMMddHHmmss value becomes yyyy/MM/dd HH:mm:ss. Strings shorter than 12 characters throw,
     * and any characters past the 14th end up in the seconds part.
     */
    String getBuildTimeString() {
        String build_time_str = LiveDetector.get_build_time();
        String str_t1 = build_time_str.substring(0, 8);
        String str_t2 = build_time_str.substring(8);

        return String.format("%s/%s/%s %s:%s:%s",
                str_t1.substring(0, 4), str_t1.substring(4, 6), str_t1.substring(6),
                str_t2.substring(0, 2), str_t2.substring(2, 4), str_t2.substring(4)
                );
    }

    /**
     * Exceptions are caught and logged here, so the caller never learns that init failed;
     * _log_level appears only in the log message.
     */
    void live_detector_init(int _log_level) {
        try {
            TPLog.log(String.format("live_detector_init: log=%d, Version: %s, BuildTime: %s",
                    _log_level, LiveDetector.get_version(), getBuildTimeString()));
            DlibFaceDetector.set_config("OPENCV_HAAR_ENABLE", 2);
            ld.detector.init(DlibFaceDetector.get_version(), DebugHelper.get_model_folder(null));
        }catch (Exception e){
            e.printStackTrace();
            TPLog.log("live detector init exception");
        }
    }
    String getVersion(){
        return LiveDetector.get_version();
    }

    LiveDetectorResult detect_face(Bitmap image_rgb, int action_id) {

        LiveDetectorRequest request = new LiveDetectorRequest();
        request.action_id = action_id;
        request.image_rgb = image_rgb;
        request.scale_enable = false;

        return ld.detect_face(request);

    }

    LiveDetectorResult detect_idCard(Bitmap image_rgb, int action_id, Rect _focus_rect) {
        LiveDetectorRequest request = new LiveDetectorRequest();
        request.action_id = action_id;
        request.image_rgb = image_rgb;
        request.focus_rect = _focus_rect;
        request.scale_enable = false;

        return ld.detect_face(request);

    }

    LiveDetectorResult detect_text(String _text, Bitmap image_rgb, Rect _focus_rect, int action_id) {
        LiveDetectorRequest request = new LiveDetectorRequest();
        request.action_id = action_id;
        request.image_rgb = image_rgb;
        request.caption_list = _text;
        request.focus_rect = _focus_rect;
        request.scale_enable = false;
        return ld.detect_face(request);

    }

}
