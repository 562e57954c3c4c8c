/*
 * Saves annotated detection images when constructed with 1: the constructor creates the folder
 * tree once. SaveImages then maps a type index to a target folder and to the color index
 * DrawUtils.draw_face uses. It draws the image and writes a JPEG named after the current time in
 * milliseconds. With any other value, SaveImages does nothing.
 */
package com.evletix.tpaiface_doublerecording.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.evletix.tpaiface_doublerecording.TPDoubleRecordingResult;

public class TPRedrawPictures {
    private static final String TAG = "TPRedrawPictures";
    private static final String TitleDir = "/sdcard/tp/tpsl/title";
    private static final String FaceDir = "/sdcard/tp/tpsl/face";
    private static final String CardDir = "/sdcard/tp/tpsl/idcard";
    private static final String MultiFaceDir = "/sdcard/tp/tpsl/multiface";
    private static final String HDFaceDir = "/sdcard/tp/tpsl/hdface";
    /**
     * Set only in the constructor; only 1 turns saving on.
     */
    private int savePic = -1;

    public TPRedrawPictures(int isSavePic) {
        savePic = isSavePic;
        // Folders are created only here, so they must exist before any SaveImages call writes.
        if (savePic == 1) {
            FileUtils.createDirFile();
        }
    }

    /**
     * save image after treating
     *
     * @param result           detection result to draw
     * @param anchorDetectRect focus rectangle
     * @param index            image type, selects the target directory
     * @param totalTime        total time in milliseconds
     */
    public void SaveImages(TPDoubleRecordingResult result, Rect anchorDetectRect, int index, int totalTime) {
        if (savePic == 1) {
            Log.d(TAG, "SaveImages: begin");
            String imgPath = FaceDir;
            try {
                // Index 4 and unknown values draw as index 0; index 3 keeps 3, which draw_face
                // leaves in default black with no focus rectangle.
                switch (index) {
                    case 0:
                        imgPath = FaceDir;
                        index = 0;
                        break;
                    case 1:
                        imgPath = CardDir;
                        index = 1;
                        break;
                    case 2:
                        imgPath = TitleDir;
                        index = 2;
                        break;
                    case 3:
                        imgPath = MultiFaceDir;
                        break;
                    case 4:
                        imgPath = HDFaceDir;
                        index = 0;
                        break;
                    default:
                        imgPath = FaceDir;
                        index = 0;
                        break;
                }

                Bitmap bitmap = DrawUtils.draw_face(result, anchorDetectRect, index, totalTime);
                // Names come from the current millisecond, so two saves into one folder within the
                // same millisecond keep only the first.
                BitmapUtils.saveBitmap(bitmap, imgPath, System.currentTimeMillis() + ".jpg");

            } catch (Exception e) {
                // Catches NullPointerException too, as when draw_face returns null and saveBitmap
                // then calls compress on it.
                e.printStackTrace();
            }
            Log.d(TAG, "SaveImages: end");
        }
    }

}
