package com.evletix.tpaiface.v1908.face.tpaiface;

import android.util.Log;

/**
 * What detect_face found: the parsed native result.
 */
public class LiveDetectorResult {
    static final String TAG = "LDR";

    public DlibFace68Points points;

    public void dump() {
        Log.i(TAG, points.to_string());
    }
}
