/*
 * Runs face, multi-face, ID card and caption detection on camera bitmaps through a single shared
 * instance that wraps dr_FaceDetect. init must run first, because config, faceDetect and saveImage
 * are only set there; before that, detection calls throw and the public wrappers return an empty
 * TPDoubleRecordingResult. Each detect path can shrink the bitmap first, maps the detected rects
 * back to original coordinates, filters them by thresholds taken from config, and hands the result
 * to TPRedrawPictures.SaveImages. ACTION_ID remembers the last mode used, and switching to a
 * different mode calls clear(), which ends the native detection and resets the best-frame tracker
 * used by face detection.
 */
package com.evletix.tpaiface_doublerecording;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.evletix.tpaiface.v1908.face.tpaiface.DlibFaceDetector;
import com.evletix.tpaiface.v1908.face.tpaiface.LiveDetectorResult;
import com.evletix.tpaiface.v1908.face.tpaiface.TPLog;
import com.evletix.tpaiface_doublerecording.util.BitmapUtils;
import com.evletix.tpaiface_doublerecording.util.TPRedrawPictures;

import java.util.ArrayList;
import java.util.List;

public class tpdr_ai {
    private static final String TAG = "tpdr_ai";
    /**
     * Stored once by the first init and read by every detect path for thresholds and the scaling
     * flag.
     */
    private TPDoubleRecordingConfig config;
    /**
     * Mode values compared against the caller's side argument; LISENCE has no branch in
     * detectIdCard, so the thresholds from the previous call, or the defaults of 10, stay in
     * force.
     */
    private final static int FRONT_IDCARD = 1;
    private final static int BACK_IDCARD = 0;
    private final static int LISENCE = 2 ;
    private final static int FRONT_CAMERA = 1;
    private final static int BACK_CAMERA = 0;
    private final static int IOU_TERM = 100;
    /**
     * Passed as the first argument of detect_text to choose which text target the detector
     * searches for.
     */
    private static final String ARTICAL_ID = "1";
    private static final String PRODUCT_DESCRIPTION_ID = "2";

    private dr_FaceDetect faceDetect;

    /**
     * Replaced by config.minFaceSize in init; a rect passes the size filter when its width or its
     * height reaches this value.
     */
    private int FACE_MIN_SIZE = 112;
    /**
     * Working bitmap handed to the detector: the scaled copy when scaling is on, otherwise the
     * caller's own bitmap.
     */
    private Bitmap nBitmap;
    /**
     * Whole-number percentage, for example 0.6 in config becomes 60; an ID card match needs an IOU
     * strictly above it.
     */
    private int iouThresh = -1;
    /**
     * Focus area in original-image coordinates, clamped to the whole image when the caller's rect
     * does not fit inside it.
     */
    private Rect focusRect;
    /**
     * Total padding fraction; getLargeFace adds half of it on each side of a face.
     */
    private double facePadding = 0.2;
    /**
     * Best face frame since the last clear(); only detectFace updates it and
     * getHighestQualityImage returns it.
     */
    private TPHighestQualityImage tpHighestQualityImage = new TPHighestQualityImage();
    /**
     * Quality threshold of the current mode, reassigned at the start of each detect call (or by
     * rect_type in detectIdCard).
     */
    private int minQuality = -1;
    /**
     * Defaults apply only until a front or back ID card call overwrites them.
     */
    private int idCardFaceQuality = 10 ;
    private int idCardEmbleQuality = 10;
    private TPRedrawPictures saveImage;
    /**
     * Holds the scale of the last scaled bitmap; enLargeRect divides by it to return to original
     * coordinates.
     */
    private ScaleBitmap scaleBitmap;
    /**
     * Focus rect in the coordinates of nBitmap, which is what the detector and SaveImages receive.
     */
    private Rect scaleFocus;
    /**
     * isInitialized gates applying config; isInitializeSuccess gates creating and initialising the
     * native detector.
     */
    private Boolean isInitialized;

    private Boolean isInitializeSuccess = false;

    /**
     * Tag of the last detect mode. Each detect path compares it with its own tag and calls clear()
     * on a change; clear() itself sets it to 79.
     */
    private int ACTION_ID = 79;

    /**
     * Private, so the only instance is the one held by SingletonHolder.
     */
    private tpdr_ai(){
        isInitialized = false;
    }

    /**
     * Holder idiom: the instance is created when SingletonHolder is first loaded, and JVM class
     * initialisation makes that creation thread-safe.
     */
    public static final tpdr_ai getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return the current product version
     */
    public String getVersion() {
        TPLog.log("tpdr_ai getVersion() start.");
        String strVersion = "";
        try {
            // Before init, faceDetect is null, so this throws a NullPointerException that is
            // caught here and an empty string is returned.
            strVersion = faceDetect.getVersion();
        } catch (Exception e) {
            e.printStackTrace();
            TPLog.log("tpdr_ai getVersion() Exception.");
        }
        TPLog.log("tpdr_ai getVersion() end.");
        return strVersion;
    }

    /**
     * @param config would be used to init the SDK*/
    public void init(TPDoubleRecordingConfig config, Activity activity) {
        try {
            // Logging setup runs on every init call, including repeated ones, because it sits
            // before the isInitialized check.
            if (config.debugLog == 1) {
                // configure tpslog
                DlibFaceDetector.set_config(DlibFaceDetector.TPAIFACE_LOG_ENABLE_KEY, "1");
                TPLog.create("/sdcard/tp/tpsl");
            }
			TPLog.log(this,"tpdr_ai init() start.");

            // Only the first call applies config; later calls just log and keep the old settings.
            if (!isInitialized) {
                isInitialized = true;
                this.config = config;
                // Fresh tracker, so no best frame carries over from before this init.
                tpHighestQualityImage = new TPHighestQualityImage();
                //只允许初始化一次
				if (! isInitializeSuccess) {
                    // init the faceDetect with the debug log setting
                    TPLog.log(this, "tpdr_ai init() call c++ init");
                    faceDetect = new dr_FaceDetect();
                    faceDetect.live_detector_init(config.debugLog);
                    isInitializeSuccess = true;
                    TPLog.log(this, "tpdr_ai init() isInitializeSuccess set to true");
                } else {
                    TPLog.log(this, "tpdr_ai init() isInitializeSuccess already true");
                }
                // Placeholder until a detect path replaces it with the result of
                // BitmapUtils.scaleBitmap.
                scaleBitmap = new ScaleBitmap();
                //iou threshold as percentage
                iouThresh = (int) (config.iouThresh * 100.0);
                //face min size
                FACE_MIN_SIZE = config.minFaceSize;
                facePadding = config.facePadding;
                // Shared writer used by all detect paths and by getHighestQualityImage, each
                // passing its own mode number.
                saveImage = new TPRedrawPictures(config.saveImage);
            } else {
                TPLog.log(this, "tpdr_ai init() already inited: isInitializeSuccess = " + isInitializeSuccess);
            }

        } catch (Exception e) {
            e.printStackTrace();
            TPLog.log(this, "tpdr_ai init() Exception.");
        }

        TPLog.log(this, "tpdr_ai init() end.");
    }

    /**invoke when the SDK should be abolished*/
    public void term() {}

    /**
     * Ends the native detection under tag 79 and drops the best frame and focus rect; each detect
     * path calls it when the mode changes. Before init, faceDetect is null and the exception is
     * swallowed.
     */
    public void clear() {
        TPLog.log("tpdr_ai clear() start.");
        try {
            // Assigned before detect_end so the native call receives 79, and so that the next
            // detect call sees a mode change.
            ACTION_ID = 79;
            faceDetect.ld.detect_end(ACTION_ID);
            tpHighestQualityImage.highestQualityImage = null;
            tpHighestQualityImage.result = null;
            focusRect = null;
        } catch (Exception e) {
            e.printStackTrace();
            TPLog.log("tpdr_ai clear() Exception.");
        }
        TPLog.log("tpdr_ai clear() end.");
    }

    public Boolean isInitialized() {
        // Prints the identity hash in hex so that log lines from different instances can be told
        // apart.
        TPLog.log( String.format("tpdr_ai isInitializeSuccess = %s, isInited = %s, this=%05X", isInitializeSuccess.toString(), isInitialized.toString(), System.identityHashCode(this)));
        return isInitialized;
    }

    /**
     * @param bitmap the current bitmap to be detected
     * @return the detection result, including the face quality properties*/
    public TPDoubleRecordingResult detectFaceWithQuality(Bitmap bitmap){
        TPLog.log("tpdr_ai detectface start.");
        // Stays the returned value when detectFace throws, so callers get an empty result instead
        // of an exception.
        TPDoubleRecordingResult tpDoubleRecordingResult = new TPDoubleRecordingResult();
        try {
            tpDoubleRecordingResult = detectFace(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            TPLog.log("tpdr_ai detectface exception.");
        }
        TPLog.log("tpdr_ai detectface end.");
        return tpDoubleRecordingResult;
    }

    /**
     * @param rawImage raw image data from android camera
     * @param height the height of the rawImage
     * @param width the width of the rawImage
     * @param rotation the rotation of the rawImage
     * @return the detection result, including the face quality properties*/
    private TPDoubleRecordingResult detectFaceWithQuality(byte[] rawImage, int height, int width, int rotation) {
        return new TPDoubleRecordingResult();
    }

    /**
     * @return the image of the most qualitied face image*/
    public TPHighestQualityImage getHighestQualityImage() {
        TPLog.log( "tpdr_ai getHightestQualityImage start.");
        try {
            // With no frame recorded since the last clear(), a new empty object is returned rather
            // than the shared tracker.
            if(tpHighestQualityImage.result == null){
                TPLog.log( "tpdr_ai getHightestQualityImage end - null result.");
                return new TPHighestQualityImage();
            }
            // Mode 4 tells SaveImages this is the best-frame save; an empty Rect stands for no
            // focus area.
            saveImage.SaveImages(tpHighestQualityImage.result, new Rect(),4,0);

        } catch (Exception e){
            e.printStackTrace();
            TPLog.log("get highest quality: exception");
            return new TPHighestQualityImage();
        }
        TPLog.log( "tpdr_ai getHightestQualityImage end." );
        // Returns the live tracker, whose fields later detectFace calls and clear() overwrite.
        return tpHighestQualityImage;
    }

    /**
     * @param bitmap the current bitmap
     * @param IDCardRect used for idcard detection
     * @param FBLMode : FRONT_IDCARD - front of idcard ; BACK_IDCARD - back of idcard ; LISENCE - the market authorisation
     * @return the detection result, including the face quality properties, quality ,rectangle of the id card*/
    public synchronized TPDoubleRecordingResult detectIDCardWithQuality(Bitmap bitmap, Rect IDCardRect, int FBLMode) {
        // Runs under the instance lock, as does detectCaptionWithQuality; the face and multi-face
        // entry points do not take it.
        TPLog.log("tpdr_ai detectcard start.");
        TPDoubleRecordingResult rst = new TPDoubleRecordingResult();
        try {
            rst = detectIdCard(bitmap, IDCardRect, FBLMode);
        } catch (Exception e) {
            e.printStackTrace();
            TPLog.log("tpdr_ai detectcard exception.");
        }
        TPLog.log("tpdr_ai detectcard end.");
        return rst;
    }

    /**
     * @param rawImage raw image data from android camera
     * @param height the height of the rawImage
     * @param width the width of the rawImage
     * @param rotation the rotation of the rawImage
     * @param idCardRect used for idcard detection
     * @param side: FRONT_IDCARD - front of idcard ; BACK_IDCARD - back of idcard ; LISENCE - the market authorisation
     * @return the detection result, including the face quality properties, quality ,rectangle of the id card*/
    private TPDoubleRecordingResult detectIDCardWithQuality(byte[] rawImage, int width, int height, int rotation, Rect idCardRect, int side) {
        return new TPDoubleRecordingResult();
    }

    /**
     * @param bitmap the current bitmap
     * @return the number of faces found and their quality*/
    public TPDoubleRecordingResult detectMultiFace(Bitmap bitmap){
        // Returns an empty result when detectMultiFacePic throws.
        TPLog.log("tpdr_ai detectMutiface start.");
        TPDoubleRecordingResult rst = new TPDoubleRecordingResult();
        try {
            rst = detectMultiFacePic(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            TPLog.log("tpdr_ai detectMultiface exception.");
        }
        TPLog.log("tpdr_ai detectMultiface end.");
        return rst;
    }

    /**
     * @param raw : the raw image data from camera
     * @param height raw image height
     * @param width raw image width
     * @param rotation raw image rotation
     * @return the number of faces found and their quality*/
    private TPDoubleRecordingResult detectMultiFaceWithQuality(byte[] raw, int width, int height, int rotation) {
        return new TPDoubleRecordingResult();
    }
    /**
     * @param list : the caption configuration
     * @param bitmap : the current image
     * @param captionFocusRect : used for caption detection
     * @param FBmode : FRONT_IDCARD - front of idcard ; BACK_IDCARD - back of idcard ; other values unsupported
     * @return the relative caption coordinates in the image, and the quality of the image*/
    public synchronized TPDoubleRecordingResult detectCaptionWithQuality(CaptionList list, Bitmap bitmap, Rect captionFocusRect, int FBmode){
        // Returns an empty result when detectCaption throws, for example when no caption matches
        // either text marker.
        TPLog.log( "tpdr_ai detectTitle start.");
        TPDoubleRecordingResult rst = new TPDoubleRecordingResult();
        try {
            rst = detectCaption( bitmap, list, captionFocusRect, FBmode);
        } catch (Exception e) {
            e.printStackTrace();
            TPLog.log("tpdr_ai detectTitle exception.");
        }
        TPLog.log("tpdr_ai detectTitle end.");
        return rst;
    }

    /**
     * @param list : the caption configuration
     * @param raw : the raw image data from camera
     * @param height raw image height
     * @param width raw image width
     * @param rotation raw image rotation
     * @param captionFocusRect : used for caption detection
     * @param FBmode : FRONT_IDCARD - front of idcard ; BACK_IDCARD - back of idcard ; other values unsupported
     * @return the relative caption coordinates in the image, and the quality of the image*/
    private TPDoubleRecordingResult detectCaptionWithQuality(CaptionList list, byte[] raw, int width, int height, int rotation, Rect captionFocusRect, int FBmode) {
        return new TPDoubleRecordingResult();
    }


    /**
     * Detects faces, keeps those passing the size and quality filters, pads them, and updates the
     * best-frame tracker.
     */
    private TPDoubleRecordingResult detectFace(Bitmap bitmap ){
        long startTime = System.currentTimeMillis();
        TPDoubleRecordingResult result = new TPDoubleRecordingResult();

        // Consecutive face calls keep accumulating the best frame; coming from another mode resets
        // it.
        if (ACTION_ID != 66) {
            clear();
        }
        minQuality = config.faceQuality;
        ACTION_ID = 66 ;

        // With scaling on, detector rects are in scaled coordinates, so the size filter below
        // compares scaled sizes against FACE_MIN_SIZE.
        if(config.isScalePic.v) {
            scaleBitmap = BitmapUtils.scaleBitmap(bitmap);
            nBitmap = scaleBitmap.bitmap;
        } else {
            nBitmap = bitmap;
        }
        // detect_begin is given 63 before each frame, while detect_face receives the mode tag 66.
        faceDetect.ld.detect_begin(63);
        LiveDetectorResult ldr = faceDetect.detect_face(nBitmap, ACTION_ID);
       // With no detections, the default empty result is returned and the tracker is left
       // unchanged.
       if(ldr.points.small_rects.length > 0){
           // Size filter with fallback. For example, with FACE_MIN_SIZE 112, widths 80 and 130
           // keep only index 1; widths 80 and 90 keep nothing, so both are used.
           List<Integer> tempRectsPosition = getLargeSizeRectsPosition(ldr.points.small_rects);
           Rect[] tempRects;
           int[] tempRectsQualitys;
           if (tempRectsPosition.size()>0){
                tempRects = getTargetRects(ldr.points.small_rects,tempRectsPosition);
                tempRectsQualitys = getTargetQualitys(ldr.points.qualitys,tempRectsPosition);
           }
           else{
               tempRects = clone(ldr.points.small_rects);
               tempRectsQualitys = clone(ldr.points.qualitys);
           }
           // Cleared so the list can be reused by the quality filter below.
           tempRectsPosition.clear();

           // Quality filter (quality >= minQuality) on what the size filter kept; if nothing
           // passes, the size-filtered set is kept.
           tempRectsPosition = getLargeQualitySizePosition(tempRectsQualitys);
           if(tempRectsPosition.size() > 0){
               tempRects = getTargetRects(tempRects,tempRectsPosition);
               tempRectsQualitys = getTargetQualitys(tempRectsQualitys,tempRectsPosition);
           }
           tempRectsPosition.clear();

           Rect[] tempOutRects = new Rect[tempRects.length];
           // Copies are made, scaled back up when needed, then padded and clamped to the original
           // bitmap, so detector output is never modified.
           result.object = config.isScalePic.v?clone(getLargeFaces(enLargeRect(clone(tempRects),scaleBitmap.scale),bitmap.getWidth(),bitmap.getHeight())):clone(getLargeFaces(clone(tempRects),bitmap.getWidth(),bitmap.getHeight()));

           result.quality = tempRectsQualitys;
           result.originImage = bitmap;
           // time[0] is the detector's end time minus this call's start; entries 17 and 18 of
           // face_time_ms are copied as they are.
           result.time[0] = (int)(ldr.points.endTime - startTime);
           result.time[1] = ldr.points.face_time_ms[17];
           result.time[2] = ldr.points.face_time_ms[18];
           long saveTimeStamp = System.currentTimeMillis();
           // Mode 0 with an empty focus rect for face frames.
           saveImage.SaveImages(result,new Rect(),0,(int)(saveTimeStamp - startTime));

           // Best-frame rule: more faces wins, and on a tie in count, a higher weakest quality
           // wins. For example, best has 2 faces with qualities 40 and 50; a new frame with 55 and
           // 70 replaces it (55 > 40), but a frame with 30 and 90 does not.
           if (result.object.length > 0) {
                int tempNumber = result.object.length;
                int tempQuality = minQuality(result.quality);
                // The first frame is stored, and the checks below then compare it with itself and
                // leave it in place.
                if (tpHighestQualityImage.highestQualityImage == null) {
                    tpHighestQualityImage.highestQualityImage = result.originImage;
                    tpHighestQualityImage.result = result;
                }
                if (tpHighestQualityImage.result.object.length < tempNumber){
                    tpHighestQualityImage.highestQualityImage = result.originImage;
                    tpHighestQualityImage.result = result;
                }else if (tpHighestQualityImage.result.object.length == tempNumber && minQuality(tpHighestQualityImage.result.quality) < tempQuality){
                    tpHighestQualityImage.highestQualityImage = result.originImage;
                    tpHighestQualityImage.result = result;
                }
                // Lets the caller see the best frame so far alongside the current one.
                result.bestObjectNumber = tpHighestQualityImage.result.object.length;
                result.bestQuality = minQuality(tpHighestQualityImage.result.quality);
            }

       }
        return result;
    }

    /**
     * Detects an ID card or its parts inside a focus area, and accepts the single best-IOU rect
     * only if it passes both the IOU and the quality thresholds.
     */
    private TPDoubleRecordingResult detectIdCard(Bitmap bitmap, Rect rect, int fblMode){
        long startTime = System.currentTimeMillis();
        TPDoubleRecordingResult result = new TPDoubleRecordingResult();
        if (ACTION_ID != 69) {
            clear();
        }
        Rect maxRange = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        // The caller's rect is used only if it lies inside the bitmap; otherwise the whole image
        // is used. A null rect throws here, and the wrapper returns an empty result.
        if (maxRange.contains(rect)){
            focusRect = rect;
        }
        else{
            focusRect = maxRange;
        }

        if (fblMode == FRONT_IDCARD) {
            idCardFaceQuality = config.idCardFrontFaceQuality;
            idCardEmbleQuality = config.idCardFrontEmblemQuality;
        } else if (fblMode == BACK_IDCARD) {
            idCardFaceQuality = config.idCardBackFaceQuality;
            idCardEmbleQuality = config.idCardBackEmblemQuality;
        }

        if(config.isScalePic.v) {
            scaleBitmap = BitmapUtils.scaleBitmap(bitmap);
            nBitmap = scaleBitmap.bitmap;
            // narrowRect multiplies and enLargeRect divides. With scale 0.5, focus
            // (100,200,500,600) becomes (50,100,250,300), and a detected rect (60,110,200,280)
            // maps back to (120,220,400,560).
            scaleFocus = narrowRect(focusRect, scaleBitmap.scale);
        } else {
            nBitmap = bitmap;
            scaleFocus = focusRect;
        }

        ACTION_ID = 69;
        faceDetect.ld.detect_begin(ACTION_ID);
        LiveDetectorResult ldr = faceDetect.detect_idCard(nBitmap, ACTION_ID, scaleFocus);
        if(ldr.points.small_rects.length > 0) {
            // rect_type chooses the threshold: 1 uses the face quality, 0 the emblem quality, and
            // 2 skips both checks; any other value keeps the minQuality from an earlier call.
            int rect_type = ldr.points.rect_type;

            if (rect_type == 1){
                minQuality = idCardFaceQuality;
            }
            else if (rect_type == 0){
                minQuality = idCardEmbleQuality;
            }else if (rect_type == 2){
                minQuality = 0;
                // For type 2, all rects and qualities are returned, with the first IOU entry
                // reported.
                result.iou = ldr.points.ious[0];
                result.rect_type = rect_type;
                result.object = config.isScalePic.v ? enLargeRect(ldr.points.small_rects, scaleBitmap.scale) : clone(ldr.points.small_rects);
                result.quality = clone(ldr.points.qualitys);
                result.originImage = bitmap;
                long saveTimeStamp = System.currentTimeMillis();
                saveImage.SaveImages(result,scaleFocus,1, (int)(saveTimeStamp - startTime));
                return result;
            }

            // Index of the highest IOU; on a tie the earliest index wins.
            int targetIOUPOS = getLargestIOU(ldr.points.ious);
            // Both tests are strict. With iouThresh 60, an IOU of 60 fails; and the quality must
            // exceed minQuality, not just equal it.
            if(ldr.points.ious[targetIOUPOS] > iouThresh && minQualityInRange(getQuality(clone(ldr.points.qualitys),targetIOUPOS))){
                result.iou = ldr.points.ious[targetIOUPOS];
                result.rect_type = rect_type;
                // Only the one chosen rect is returned, scaled back up when scaling is on.
                result.object = config.isScalePic.v ? enLargeRect(getObject(ldr.points.small_rects,targetIOUPOS),scaleBitmap.scale):getObject(ldr.points.small_rects,targetIOUPOS);
                result.quality = getQuality(clone(ldr.points.qualitys),targetIOUPOS);
                result.originImage = bitmap;
                result.time[0] = (int)(ldr.points.endTime - startTime);
                result.time[1] = ldr.points.face_time_ms[17];
                result.time[2] = ldr.points.face_time_ms[18];
                long saveTimeStamp = System.currentTimeMillis();
                saveImage.SaveImages(result,scaleFocus,1, (int)(saveTimeStamp - startTime));
            }

        }
        return result;
    }

    /**
     * Finds a caption region of the requested text type inside the focus area and returns the
     * largest one if its quality passes.
     */
    private TPDoubleRecordingResult detectCaption(Bitmap bitmap, CaptionList captionList,Rect rect,int fblMode){

        long startTime = System.currentTimeMillis();
        TPDoubleRecordingResult result = new TPDoubleRecordingResult();
        if (ACTION_ID != 72) {
            clear();
        }
        Rect maxRange = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        if (maxRange.contains(rect)){
            focusRect = rect;
        }
        else{
            focusRect = maxRange;
        }

        // Other fblMode values leave minQuality at whatever the previous call set.
        if (fblMode == FRONT_IDCARD) {
            minQuality = config.captionFrontQuality;
        } else if (fblMode == BACK_IDCARD) {
            minQuality = config.captionBackQuality;
        }

        if(config.isScalePic.v) {
            scaleBitmap = BitmapUtils.scaleBitmap(bitmap);
            nBitmap = scaleBitmap.bitmap;
            scaleFocus = narrowRect(focusRect, scaleBitmap.scale);
        } else {
            nBitmap = bitmap;
            scaleFocus = focusRect;
        }

        // Scans the caption texts for two fixed markers; a caption containing both only sets
        // isClause, because of the else-if.
        Boolean isClause = false;
        Boolean isManual = false;
        for(Caption caption : captionList){
            if(caption.caption_text.contains("条款")){
                isClause = true;
            }else if (caption.caption_text.contains("产品说明书")){
                isManual = true;
            }
        }
        ACTION_ID = 72;
        LiveDetectorResult ldr = null;
        // The first text type is searched first; the second is tried only if it is requested and
        // the first was not searched or found nothing.
        if (isClause){
            ldr = faceDetect.detect_text(ARTICAL_ID, nBitmap, scaleFocus,ACTION_ID);
        }
        if(isManual && (ldr == null || ldr.points.small_rects.length == 0)){
            ldr = faceDetect.detect_text(PRODUCT_DESCRIPTION_ID,nBitmap, scaleFocus,ACTION_ID);
        }

        // If no caption matched either marker, ldr is still null here and this throws, which the
        // public wrapper turns into an empty result.
        if(ldr.points.small_rects.length > 0){
            // Picks the largest-area rect, not the highest quality; on equal areas the earliest
            // wins.
            int targetQualityPOS = objectLargest(ldr.points.small_rects);
            // Quality must be strictly above minQuality for anything to be returned.
            if(minQualityInRange(getQuality(clone(ldr.points.qualitys),targetQualityPOS))){
                result.quality = getQuality(clone(ldr.points.qualitys),targetQualityPOS);
                result.object = config.isScalePic.v ?  enLargeRect(getObject(clone(ldr.points.small_rects),targetQualityPOS),scaleBitmap.scale):getObject(clone(ldr.points.small_rects),targetQualityPOS);
                result.originImage = bitmap;
                result.time[0] = (int)(ldr.points.endTime - startTime);
                result.time[1] = ldr.points.face_time_ms[17];
                result.time[2] = ldr.points.face_time_ms[18];
                long saveTimeStamp = System.currentTimeMillis();
                saveImage.SaveImages(result,scaleFocus,2, (int)(saveTimeStamp - startTime));
            }
        }
        return result;
    }

    /**
     * Returns every detected face, padded and in original coordinates, with no size or quality
     * filter and no best-frame tracking.
     */
    private TPDoubleRecordingResult detectMultiFacePic(Bitmap bitmap){

        long startTime = System.currentTimeMillis();
        TPDoubleRecordingResult result = new TPDoubleRecordingResult();
        if (ACTION_ID != 64) {
            clear();
        }
        minQuality = config.faceQuality;
        ACTION_ID = 64;
        if(config.isScalePic.v) {
            scaleBitmap = BitmapUtils.scaleBitmap(bitmap);
            nBitmap = scaleBitmap.bitmap;
        } else {
            nBitmap = bitmap;
        }
        faceDetect.ld.detect_begin(63);
        LiveDetectorResult ldr = faceDetect.detect_face(nBitmap, ACTION_ID);
        if(ldr.points.small_rects.length > 0){
            Rect[] tempOutRects = new Rect[ldr.points.small_rects.length];
            result.object = config.isScalePic.v?getLargeFaces(enLargeRect(clone(ldr.points.small_rects),scaleBitmap.scale),bitmap.getWidth(),bitmap.getHeight()):getLargeFaces(clone(ldr.points.small_rects),bitmap.getWidth(),bitmap.getHeight());
            result.quality = clone(ldr.points.qualitys);
            result.originImage = bitmap;
            result.time[0] = (int)(ldr.points.endTime - startTime);
            result.time[1] = ldr.points.face_time_ms[17];
            result.time[2] = ldr.points.face_time_ms[18];
            // Mode 3 passes whatever scaleFocus the last ID card or caption call left, which is
            // null if there was none.
            saveImage.SaveImages(result,scaleFocus,3, (int)(ldr.points.endTime - startTime));
        }
        return result;
    }

    /**
     * Pads each rect through getLargeFace and logs every rect before and after padding.
     */
    private Rect[] getLargeFaces(Rect[] inputRects, int maxWidth, int maxHeight){
        Rect[] outputLargeFaces = new Rect[inputRects.length];
        for (int i = 0; i<inputRects.length; i++){
            String infoSmall = "smallFace:";
            String infoLarge = "largeFace";
            TPLog.log(infoSmall+inputRects[i].toString()+" width:"+inputRects[i].width()+" height:"+inputRects[i].height());
            outputLargeFaces[i] = getLargeFace(inputRects[i],maxWidth,maxHeight);
            TPLog.log(infoLarge+outputLargeFaces[i].toString()+" width:"+outputLargeFaces[i].width()+" height:"+outputLargeFaces[i].height());
        }
        return outputLargeFaces;
    }

    /**
     * Example: facePadding 0.2 gives 0.1 per side, so (100,100,200,220) with width 100 and height
     * 120 becomes (90,88,210,232), then is clamped to 0..maxWidth-1 and 0..maxHeight-1.
     */
    private Rect getLargeFace(Rect inputRect, int maxWidth, int maxHeight){
        Rect outputRect = new Rect() ;
        double padding = facePadding / 2 ;
        outputRect.left = (int)(inputRect.left - inputRect.width() * padding);
        outputRect.top = (int)(inputRect.top - inputRect.height() * padding);
        outputRect.right = (int)(inputRect.right + inputRect.width() * padding);
        outputRect.bottom = (int)(inputRect.bottom + inputRect.height() * padding);
        outputRect.left = Math.max(0,outputRect.left);
        outputRect.top = Math.max(0,outputRect.top);
        outputRect.right = Math.min(maxWidth - 1,outputRect.right);
        outputRect.bottom = Math.min(maxHeight - 1,outputRect.bottom);
        return  outputRect;
    }

    /**
     * Inclusive test, unlike minQualityInRange, which needs a quality strictly above minQuality.
     */
    private List<Integer> getLargeQualitySizePosition(int[] inputRectQualitys){
        List<Integer> outPosition = new ArrayList<>();
        for (int i=0; i<inputRectQualitys.length;i++){
            if(inputRectQualitys[i] >= minQuality){
                outPosition.add(i);
            }
        }
        return outPosition;
    }

    /**
     * Every position must be a valid index into originQualitys; output follows the list's order.
     */
    private int[] getTargetQualitys(int[] originQualitys,List<Integer> targetPositon){
        int[] outTargetQualitys = new int[targetPositon.size()];
        for(int i = 0; i < targetPositon.size(); i++){
            outTargetQualitys[i] = originQualitys[targetPositon.get(i)];
        }
        return outTargetQualitys;
    }

    /**
     * Copies references, not Rect objects, so the output shares rects with originRects.
     */
    private Rect[] getTargetRects(Rect[] originRects,List<Integer> targetPositon){
        Rect[] outTargetRects = new Rect[targetPositon.size()];
        for(int i = 0; i < targetPositon.size(); i++){
            outTargetRects[i] = originRects[targetPositon.get(i)];
        }
        return outTargetRects;
    }

    /**
     * A rect passes when either dimension reaches the minimum, so an 80x120 rect passes with a
     * minimum of 112.
     */
    private List<Integer> getLargeSizeRectsPosition(Rect[] inputRects){
        List<Integer> outputPositions = new ArrayList<>();
        for(int i = 0; i < inputRects.length; i++){
            if(inputRects[i].width() >= FACE_MIN_SIZE || inputRects[i].height() >= FACE_MIN_SIZE ){
                Log.i("tpdr_ai",inputRects[i].width() + "+" + inputRects[i].height()+"");
                outputPositions.add(i);
            }
        }
        return outputPositions;
    }

    /**
     * Returns 0 for an empty array, and for ties it keeps the first maximum because the comparison
     * is strict.
     */
    private int getLargestIOU(int[] inputIOUs){
        int pos = 0;
        int ioutemp = -1;
        for(int i = 0; i < inputIOUs.length; i++){
            if (i == 0){
                ioutemp = inputIOUs[i];
            }
            else if(ioutemp < inputIOUs[i]){
                ioutemp = inputIOUs[i];
                pos = i;
            }
        }
        return pos;
    }

    private Rect[] getObject(Rect[] inputRects, int targetPosition){
        return new Rect[]{inputRects[targetPosition]};
    }

    private int[] getQuality(int[] inputQuality, int targetPosition){
        return new int[]{inputQuality[targetPosition]};
    }

    /**
     * Compares height times width; an equal area does not replace, so the earliest largest rect
     * wins.
     */
    private int objectLargest(Rect[] inputRects){
        int pos = 0;
        Rect temp = new Rect();
        for(int i = 0 ; i < inputRects.length; i++){
            if( i == 0){
                temp = inputRects[i];
            }else{
                if(temp.height()*temp.width() < inputRects[i].height()*inputRects[i].width()){
                    temp = inputRects[i];
                    pos = i;
                }
            }
        }
        return pos;
    }

    /**
     * Needs at least one element, since it reads index 0 before looping.
     */
    private int minQuality(int[] inputQuality){
        int tempQuality = inputQuality[0];
        for(int i:inputQuality){
            if(tempQuality > i){
                tempQuality = i;
            }
        }
        return tempQuality;
    }

    /**
     * Element copy so that result arrays do not alias the detector's arrays.
     */
    private int[] clone(int[] inputQuality){
        int[] clonedQuality = new int[inputQuality.length];
        for(int i = 0; i<inputQuality.length;i++){
            clonedQuality[i] = inputQuality[i];
        }
        return clonedQuality;
    }

    /**
     * new Rect(Rect) makes independent rects, so later set calls do not change the detector
     * output.
     */
    private Rect[] clone(Rect[] inputRects){
        Rect[] clonedRects = new Rect[inputRects.length];
        for(int i=0; i<inputRects.length; i++){
            Rect temp = inputRects[i];
            clonedRects[i] = new Rect(temp);
        }
        return clonedRects;
    }

    /**
     * Weakest quality must be strictly above minQuality; with minQuality 50, a quality of 50
     * returns false.
     */
    private Boolean minQualityInRange(int[] qualitys){
        int minquality = qualitys[0];
        for (int quality : qualitys){
            if (minquality > quality){
                minquality = quality;
            }
        }
        if (minquality > minQuality){
            return true;
        }
        return false;
    }

    /**
     * Divides by scale and truncates toward zero; a scale below 1 enlarges the rect, so 0.5 turns
     * 60 into 120.
     */
    private Rect[] enLargeRect(Rect[] inputRects, float scale){
        Rect[] outRects = new Rect[inputRects.length];
        for (int i = 0; i < inputRects.length; i++){
            Rect temp = inputRects[i];
            outRects[i] = new Rect(temp);
            outRects[i].set((int)(outRects[i].left/scale),(int)(outRects[i].top/scale),(int)(outRects[i].right/scale),(int)(outRects[i].bottom/scale));
        }
        return outRects;
    }

    /**
     * Inverse of enLargeRect: multiplies by scale to move from original into scaled coordinates.
     */
    private Rect narrowRect(Rect inputRect, float scale){
        Rect outRect = new Rect();
        outRect.set((int)(inputRect.left*scale),(int)(inputRect.top*scale),(int)(inputRect.right*scale),(int)(inputRect.bottom*scale));
        return outRect;
    }
    /**
     * Loaded only on the first getInstance call, which creates the single instance.
     */
    private static class SingletonHolder {
        private static final tpdr_ai INSTANCE = new tpdr_ai();
    }

}
