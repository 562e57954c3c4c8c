/*
 * Pairs a result with a bitmap that only same-package code can assign; getOriginImage returns that
 * bitmap.
 */
package com.evletix.tpaiface_doublerecording;

import android.graphics.Bitmap;

public class TPHighestQualityImage {
    public TPDoubleRecordingResult result;
    Bitmap highestQualityImage;
    public Bitmap getOriginImage(){
        return highestQualityImage;
    }
}
