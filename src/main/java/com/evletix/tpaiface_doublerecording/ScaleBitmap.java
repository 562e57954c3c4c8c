/*
 * Pairs a Bitmap with a float scale; the no-argument constructor leaves bitmap null and scale
 * zero.
 */
package com.evletix.tpaiface_doublerecording;

import android.graphics.Bitmap;

public class ScaleBitmap {
    public float scale;
    public Bitmap bitmap;
    public ScaleBitmap(){}
    public ScaleBitmap(float _scale, Bitmap _bitmap){
        scale=_scale;
        bitmap=_bitmap;
    }
}
