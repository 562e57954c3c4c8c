/*
 * Sets up a LiveDetector for blur scoring only and wraps its single-image detection in
 * blur-specific request and result types. init must run first. It writes detector settings and the
 * static model input width, then initialises ld from the model folder. detect_blur then turns a
 * path or bitmap request into a LiveDetectorRequest and brackets detect_face with detect_begin and
 * detect_end. It copies the resulting points into a BlurDetectorResult, whose accessors read the
 * blur score and the license status.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Blur图像检测
 */
public class BlurDetector {

    public LiveDetector ld = new LiveDetector();
    private static final String TAG = "BlurDetector";

    //获取模型输入的size
    MySize get_model_image_size() {
        int width = 448;
        int height = 448;

        return new MySize(width, height);
    }

    //调用准备
    public void init(Activity context) throws Exception {
        // Writes a static flag on DlibFaceDetector, so it affects every detector in the process,
        // not just ld.
        DlibFaceDetector.SCALE_ENABLE = false;

        //调用要下面这段话,Một câu phải được gọi ở đây
        {
            String model_id_str = "-1";
            Log.i(TAG, "detect_face: model id=" + model_id_str);
            // Turns off the Haar, landmark and genuine stages, including the small-face genuine
            // variant, and leaves BLUR_ENABLE as the only stage switched on here; all of this is
            // set before ld.init runs below.
            ld.detector.set_config(DlibFaceDetector.MODEL_ID_KEY, model_id_str);
            ld.detector.set_config("OPENCV_HAAR_ENABLE", DlibFaceDetector.DETECT_VALUE_DISABLE);
            ld.detector.set_config("LANDMARK_ENABLE", DlibFaceDetector.DETECT_VALUE_DISABLE);
            ld.detector.set_config("GENUINE_ENABLE", DlibFaceDetector.DETECT_VALUE_DISABLE);
            ld.detector.set_config(DlibFaceDetector.DETECT_GENUINE_USE_SMALL_FACE_KEY, DlibFaceDetector.DETECT_VALUE_DISABLE);
            ld.detector.set_config("BLUR_ENABLE", 1);
        }

        //模型（NN）输入的尺寸
        MySize model_image_size = get_model_image_size();
        DlibFaceDetector.m_model_image_width = model_image_size.width;

        ld.init(context, DebugHelper.get_model_folder(context), "test", "test");

    }

    public static class BlurDetectorRequest {
        public String image_path;
        public Bitmap image_rgb;
    }

    public static class BlurDetectorResult extends LiveDetectorResult {
        /**
         * Reads the first blur entry's photo0 value; it needs points set and a non-empty blur
         * array, which detect_blur supplies from the detector output.
         */
        public int get_blur_value() {
            return points.blur[0].photo0;
        }

        public boolean has_license() {
            boolean has_license = true;
            // A status of 0 counts as licensed; any other code is logged and makes the result
            // false.
            int license_status_code = points.license_status;
            if (license_status_code != 0) {
                Log.e(TAG, "license error: " + String.valueOf(license_status_code));
                has_license = false;
            }
            return has_license;
        }
    }

    /**
     * Blur调用示例
     *
     * @param request BlurDetectorRequest
     * @return BlurDetectorResult
     */
    public BlurDetectorResult detect_blur(BlurDetectorRequest request){

        // Action id -1 is passed both in the request and to detect_begin and detect_end, so the
        // same id frames the whole single-frame call.
        BlurDetectorResult blurDetectorResult= new BlurDetectorResult();

        int action_id = -1;
        LiveDetectorRequest liveDetectorRequest = new LiveDetectorRequest();
        liveDetectorRequest.image_path = request.image_path;
        liveDetectorRequest.action_id = action_id;
        liveDetectorRequest.image_rgb = request.image_rgb;

        ld.detect_begin(action_id);
        LiveDetectorResult liveResult = ld.detect_face(liveDetectorRequest);
        ld.detect_end(action_id);
        liveResult.dump();

        blurDetectorResult.points = liveResult.points;

        return blurDetectorResult;
    }

}
