/*
 * Holds thresholds, sizes and flags for double-recording detection as public fields with fixed
 * defaults, two of them wrapped in MyBool holders.
 */
package com.evletix.tpaiface_doublerecording;

import com.evletix.tpaiface.v1908.face.tpaiface.MyBool;

public class TPDoubleRecordingConfig {

    public int debugLog = 0;

    public MyBool sync_call = new MyBool(true);

    public MyBool isScalePic = new MyBool(false);

    public int idCardFrontFaceQuality = 1;
    public int idCardBackFaceQuality = 25;
    public int idCardFrontEmblemQuality = 1;
    public int idCardBackEmblemQuality = 25;

    public int captionFrontQuality = 20;
    public int captionBackQuality = 750;

    public int faceQuality = 5;

    public double facePadding = 0.2;

    public double iouThresh = 0.6;

    public int minFaceSize = 112;

    public int saveImage = 0;



    /**
     * Both factory methods return the same default instance values, so debug and release settings
     * differ only if callers change fields afterwards.
     */
    static public TPDoubleRecordingConfig createForDebug() {
        return new TPDoubleRecordingConfig();
    }

    static public TPDoubleRecordingConfig createForRelease() {
        return new TPDoubleRecordingConfig();
    }


}
