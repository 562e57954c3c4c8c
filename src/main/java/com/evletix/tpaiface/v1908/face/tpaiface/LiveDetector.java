package com.evletix.tpaiface.v1908.face.tpaiface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.evletix.tpaiface.v1908.face.tpaiface.license.LicenseChecker;

/**
 * Entry point of the face library: wraps one DlibFaceDetector (which loads the native library)
 * and brackets detections with detect_begin / detect_end.
 */
public class LiveDetector {
    static final String TAG = "LD";

    public DlibFaceDetector detector = new DlibFaceDetector();

    /**
     * Action of the last detect_begin and the clock at that moment; -1 when none is open.
     */
    int m_action_id = -1;
    long m_begin_clock = 0;

    public static String get_version() {
        return DlibFaceDetector.get_version();
    }

    public static String get_build_time() {
        return DlibFaceDetector.get_build_time();
    }

    /**
     * Starts the licence check for this device and user (it runs on its own thread and hands the
     * status to the native library), then initialises the detector with the model folder.
     */
    public void init(Activity activity, String dat_folder, String user, String pass) throws Exception {
        LicenseChecker.init(LicenseChecker.get_device_id(activity), user, pass);
        detector.init(get_version(), dat_folder);
    }

    public LiveDetectorResult detect_face(LiveDetectorRequest request) {
        LiveDetectorResult result = new LiveDetectorResult();
        result.points = detector.detect_face(request);
        return result;
    }

    /**
     * Detects on one bitmap with the request defaults (whole image, no focus, no caption).
     */
    public LiveDetectorResult detect_face(Bitmap image_rgb) {
        LiveDetectorRequest request = new LiveDetectorRequest();
        request.image_rgb = image_rgb;
        return detect_face(request);
    }

    public void detect_begin(int action_id) {
        m_action_id = action_id;
        m_begin_clock = TPClock.getclock();
    }

    /**
     * Closes the action opened by detect_begin and returns the milliseconds since then; -1 when
     * that action was not the open one.
     */
    public long detect_end(int action_id) {
        long elapsed = -1;
        if (m_action_id == action_id) {
            elapsed = TPClock.getclock() - m_begin_clock;
        }
        Log.d(TAG, String.format("detect_end: action=%d, begun=%d, elapsed=%dms", action_id, m_action_id, elapsed));
        m_action_id = -1;
        return elapsed;
    }
}
