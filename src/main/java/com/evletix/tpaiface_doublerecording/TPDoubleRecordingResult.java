/*
 * Collects one detection's outputs: person, ID card and caption lists, timings, a focus rectangle
 * and a best-object summary. The constructor allocates empty lists and a three-slot time array.
 * focus stays null, and originImage can be set only from within this package.
 */
package com.evletix.tpaiface_doublerecording;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class TPDoubleRecordingResult {
    public int rect_type =-1;

    public PersonList personList;
    public IDCardList idCardList;
    public CaptionList captionList;

    public int[] time;

    public Rect focus;

    Bitmap originImage;
    public Bitmap getOriginImage(){
        return originImage;
    }


    public TPDoubleRecordingResult() {
        personList = new PersonList();
        idCardList = new IDCardList();
        captionList = new CaptionList();
        time = new int[3];
    }

    public int iou=-1;
    public int bestQuality=-1;
    public int bestObjectNumber=-1;
    public Rect[] object = new Rect[0];
    public int[] quality = new int[0];
}
