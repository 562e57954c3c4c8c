/*
 * Holds the default configuration as pairs of constants: an int default ending in _VALUE and a
 * String key ending in _KEY, whose text is the constant's name without that suffix. The pairs are
 * grouped by feature: version, blur, OpenCV Haar detection, landmarks, genuine, face recognition,
 * quality, distance, similarity, face CNN, TVM and the DR_ settings. to_string maps any of these
 * keys to a one-line description built from the key, its default and a Chinese label. Because
 * every field is static final and set from a constant, the keys are compile-time constants, which
 * lets to_string use them as switch case labels.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

public class DlibFaceDetectModel {
    /**
     * The three version parts are reported separately; for example, TOTAL_VERSION_MINOR gives
     * "TOTAL_VERSION_MINOR:default:0:次版本号".
     */
    public static final int TOTAL_VERSION_MAIN_VALUE = 1;
    public static final String TOTAL_VERSION_MAIN_KEY = "TOTAL_VERSION_MAIN";

    public static final int TOTAL_VERSION_MINOR_VALUE = 0;
    public static final String TOTAL_VERSION_MINOR_KEY = "TOTAL_VERSION_MINOR";

    public static final int TOTAL_VERSION_BUILD_VALUE = 190814;
    public static final String TOTAL_VERSION_BUILD_KEY = "TOTAL_VERSION_BUILD";

    /**
     * The master blur switch is off by default, as are the three per-kind switches that follow it.
     */
    public static final int BLUR_ENABLE_VALUE = 0;
    public static final String BLUR_ENABLE_KEY = "BLUR_ENABLE";

    public static final int BLUR_ENABLE_BLUR_VALUE = 0;
    public static final String BLUR_ENABLE_BLUR_KEY = "BLUR_ENABLE_BLUR";
    public static final int BLUR_ENABLE_DARK_VALUE = 0;
    public static final String BLUR_ENABLE_DARK_KEY = "BLUR_ENABLE_DARK";
    public static final int BLUR_ENABLE_LIGHT_VALUE = 0;
    public static final String BLUR_ENABLE_LIGHT_KEY = "BLUR_ENABLE_LIGHT";

    /**
     * The mask values 1, 2 and 4 each occupy a separate bit, so every combination has a unique
     * sum; for example, blur plus light is 1 | 4 = 5, and all three together give 7.
     */
    public static final int BLUR_MASK_BLUR_VALUE = 1;
    public static final String BLUR_MASK_BLUR_KEY = "BLUR_MASK_BLUR";
    public static final int BLUR_MASK_DARK_VALUE = 2;
    public static final String BLUR_MASK_DARK_KEY = "BLUR_MASK_DARK";
    public static final int BLUR_MASK_LIGHT_VALUE = 4;
    public static final String BLUR_MASK_LIGHT_KEY = "BLUR_MASK_LIGHT";

    /**
     * Haar detection is off by default; its label names option 2 as opencv haar, while the default
     * stored here is 0.
     */
    public static final int OPENCV_HAAR_ENABLE_VALUE = 0;
    public static final String OPENCV_HAAR_ENABLE_KEY = "OPENCV_HAAR_ENABLE";

    /**
     * Stored as an integer scaled by 100, per its label, so 110 stands for a factor of 1.10.
     */
    public static final int OPENCV_HAAR_SCALE_FACTOR_VALUE = 110;
    public static final String OPENCV_HAAR_SCALE_FACTOR_KEY = "OPENCV_HAAR_SCALE_FACTOR";

    /**
     * Defaults for the remaining Haar parameters: minNeighbors 3 and a minimum size of 40.
     */
    public static final int OPENCV_HAAR_MIN_NEIGHBORS_VALUE = 3;
    public static final String OPENCV_HAAR_MIN_NEIGHBORS_KEY = "OPENCV_HAAR_MIN_NEIGHBORS";

    public static final int OPENCV_HAAR_MIN_SIZE_VALUE = 40;
    public static final String OPENCV_HAAR_MIN_SIZE_KEY = "OPENCV_HAAR_MIN_SIZE";

    public static final int LANDMARK_ENABLE_VALUE = 0;
    public static final String LANDMARK_ENABLE_KEY = "LANDMARK_ENABLE";

    public static final int LANDMARK_METHOD_VALUE = 1;
    public static final String LANDMARK_METHOD_KEY = "LANDMARK_METHOD";

    public static final int GENUINE_ENABLE_VALUE = 0;
    public static final String GENUINE_ENABLE_KEY = "GENUINE_ENABLE";

    public static final int FACE_RECOGNIZE_TF_ENABLE_VALUE = 0;
    public static final String FACE_RECOGNIZE_TF_ENABLE_KEY = "FACE_RECOGNIZE_TF_ENABLE";

    public static final int QUALITY_ENABLE_VALUE = 0;
    public static final String QUALITY_ENABLE_KEY = "QUALITY_ENABLE";

    /**
     * Clarity bounds default to a minimum of 12 and a maximum of 45; their labels both contain a
     * colon before the words for minimum and maximum.
     */
    public static final int QUALITY_CLEAR_MIN_VALUE = 12;
    public static final String QUALITY_CLEAR_MIN_KEY = "QUALITY_CLEAR_MIN";

    public static final int QUALITY_CLEAR_MAX_VALUE = 45;
    public static final String QUALITY_CLEAR_MAX_KEY = "QUALITY_CLEAR_MAX";

    public static final int QUALITY_LIGHT_MAX_VALUE = 2200;
    public static final String QUALITY_LIGHT_MAX_KEY = "QUALITY_LIGHT_MAX";

    public static final int QUALITY_HALO_MAX_VALUE = 1500;
    public static final String QUALITY_HALO_MAX_KEY = "QUALITY_HALO_MAX";

    public static final int QUALITY_SIMILARITY_MIN_VALUE = 35;
    public static final String QUALITY_SIMILARITY_MIN_KEY = "QUALITY_SIMILARITY_MIN";

    public static final int DISTANCE_ENABLE_VALUE = 0;
    public static final String DISTANCE_ENABLE_KEY = "DISTANCE_ENABLE";

    /**
     * The lower and upper distance defaults are 20 and 75; for example, to_string gives
     * "DISTANCE_MIN1:default:20:距离的最小值".
     */
    public static final int DISTANCE_MIN1_VALUE = 20;
    public static final String DISTANCE_MIN1_KEY = "DISTANCE_MIN1";

    public static final int DISTANCE_MAX1_VALUE = 75;
    public static final String DISTANCE_MAX1_KEY = "DISTANCE_MAX1";

    public static final int SIMILARITY_ENABLE_VALUE = 0;
    public static final String SIMILARITY_ENABLE_KEY = "SIMILARITY_ENABLE";

    /**
     * Defaults to 5; the label describes it as the total number of dissimilar images collected.
     */
    public static final int SIMILARITY_COUNT_VALUE = 5;
    public static final String SIMILARITY_COUNT_KEY = "SIMILARITY_COUNT";

    public static final int FACE_CNN_ENABLE_VALUE = 0;
    public static final String FACE_CNN_ENABLE_KEY = "FACE_CNN_ENABLE";

    public static final int TVM_ENABLE_VALUE = 0;
    public static final String TVM_ENABLE_KEY = "TVM_ENABLE";

    /**
     * The model id defaults to 1, and its label lists 1, 2 and 3 as the ids. TVM_CPU uses 0 for
     * CPU and 1 for GPU, and the timing message in DlibFace68PointsMessage prints C for 0 and G
     * for any other value.
     */
    public static final int TVM_MODEL_ID_VALUE = 1;
    public static final String TVM_MODEL_ID_KEY = "TVM_MODEL_ID";

    public static final int TVM_CPU_VALUE = 0;
    public static final String TVM_CPU_KEY = "TVM_CPU";

    /**
     * Both of these are plain int defaults of 0, like every other setting here.
     */
    public static final int TVM_TEMP_DIR_VALUE = 0;
    public static final String TVM_TEMP_DIR_KEY = "TVM_TEMP_DIR";

    public static final int TVM_RUN_SUCCESS_VALUE = 0;
    public static final String TVM_RUN_SUCCESS_KEY = "TVM_RUN_SUCCESS";

    public static final int GENUINE_RED_ENABLE_VALUE = 0;
    public static final String GENUINE_RED_ENABLE_KEY = "GENUINE_RED_ENABLE";

    /**
     * The DR_ group is the only one whose enable flags default to 1; every other enable flag in
     * this class defaults to 0.
     */
    public static final int DR_FACE_ENABLE_VALUE = 1;
    public static final String DR_FACE_ENABLE_KEY = "DR_FACE_ENABLE";
    /**
     * The padding default is 36; the to_string label writes 36 as literal text, so that text does
     * not follow a change to this value.
     */
    public static final int DR_FACE_PADDING_VALUE = 36;
    public static final String DR_FACE_PADDING_KEY = "DR_FACE_PADDING";
    public static final int DR_IDCARD_ENABLE_VALUE = 1;
    public static final String DR_IDCARD_ENABLE_KEY = "DR_IDCARD_ENABLE";
    public static final int DR_CAPTION_ENABLE_VALUE = 1;
    public static final String DR_CAPTION_ENABLE_KEY = "DR_CAPTION_ENABLE";

    /**
     * Returns "KEY:default:VALUE:label" for a known key; for example,
     * to_string("OPENCV_HAAR_MIN_SIZE") gives "OPENCV_HAAR_MIN_SIZE:default:40:最小尺寸". Any other
     * string, including one that differs only in letter case, falls through the switch and comes
     * back unchanged. A null key throws NullPointerException, since a switch on a String
     * dereferences it.
     */
    public static String to_string(String key) {
        // Starting from the key itself is what lets unknown keys pass through unchanged.
        String result = key;
        // Case labels must be distinct compile-time constants, so two _KEY constants with the same
        // text would stop the class compiling. A new key needs its own case here, or it is
        // returned bare.
        switch (key) {
            case DlibFaceDetectModel.TOTAL_VERSION_MAIN_KEY:
                result = DlibFaceDetectModel.TOTAL_VERSION_MAIN_KEY + ":default:" + DlibFaceDetectModel.TOTAL_VERSION_MAIN_VALUE + ":主版本号";
                break;
            case DlibFaceDetectModel.TOTAL_VERSION_MINOR_KEY:
                result = DlibFaceDetectModel.TOTAL_VERSION_MINOR_KEY + ":default:" + DlibFaceDetectModel.TOTAL_VERSION_MINOR_VALUE + ":次版本号";
                break;
            case DlibFaceDetectModel.TOTAL_VERSION_BUILD_KEY:
                result = DlibFaceDetectModel.TOTAL_VERSION_BUILD_KEY + ":default:" + DlibFaceDetectModel.TOTAL_VERSION_BUILD_VALUE + ":编译号";
                break;
            case DlibFaceDetectModel.BLUR_ENABLE_KEY:
                result = DlibFaceDetectModel.BLUR_ENABLE_KEY + ":default:" + DlibFaceDetectModel.BLUR_ENABLE_VALUE + ":是否开启清晰度";
                break;
            case DlibFaceDetectModel.BLUR_ENABLE_BLUR_KEY:
                result = DlibFaceDetectModel.BLUR_ENABLE_BLUR_KEY + ":default:" + DlibFaceDetectModel.BLUR_ENABLE_BLUR_VALUE + ":是否开启";
                break;
            case DlibFaceDetectModel.BLUR_ENABLE_DARK_KEY:
                result = DlibFaceDetectModel.BLUR_ENABLE_DARK_KEY + ":default:" + DlibFaceDetectModel.BLUR_ENABLE_DARK_VALUE + ":是否开启";
                break;
            case DlibFaceDetectModel.BLUR_ENABLE_LIGHT_KEY:
                result = DlibFaceDetectModel.BLUR_ENABLE_LIGHT_KEY + ":default:" + DlibFaceDetectModel.BLUR_ENABLE_LIGHT_VALUE + ":是否开启";
                break;
            case DlibFaceDetectModel.BLUR_MASK_BLUR_KEY:
                result = DlibFaceDetectModel.BLUR_MASK_BLUR_KEY + ":default:" + DlibFaceDetectModel.BLUR_MASK_BLUR_VALUE + ":抖动";
                break;
            case DlibFaceDetectModel.BLUR_MASK_DARK_KEY:
                result = DlibFaceDetectModel.BLUR_MASK_DARK_KEY + ":default:" + DlibFaceDetectModel.BLUR_MASK_DARK_VALUE + ":太暗";
                break;
            case DlibFaceDetectModel.BLUR_MASK_LIGHT_KEY:
                result = DlibFaceDetectModel.BLUR_MASK_LIGHT_KEY + ":default:" + DlibFaceDetectModel.BLUR_MASK_LIGHT_VALUE + ":太亮";
                break;
            case DlibFaceDetectModel.OPENCV_HAAR_ENABLE_KEY:
                // Some labels contain colons themselves, as here and in the clarity and TVM model
                // labels, so splitting the result on ':' can yield more than four fields; only the
                // key, "default" and the value are fixed fields.
                result = DlibFaceDetectModel.OPENCV_HAAR_ENABLE_KEY + ":default:" + DlibFaceDetectModel.OPENCV_HAAR_ENABLE_VALUE + ":是否开启人脸检测:2-opencv haar";
                break;
            case DlibFaceDetectModel.OPENCV_HAAR_SCALE_FACTOR_KEY:
                result = DlibFaceDetectModel.OPENCV_HAAR_SCALE_FACTOR_KEY + ":default:" + DlibFaceDetectModel.OPENCV_HAAR_SCALE_FACTOR_VALUE + ":缩放尺度(/100)";
                break;
            case DlibFaceDetectModel.OPENCV_HAAR_MIN_NEIGHBORS_KEY:
                result = DlibFaceDetectModel.OPENCV_HAAR_MIN_NEIGHBORS_KEY + ":default:" + DlibFaceDetectModel.OPENCV_HAAR_MIN_NEIGHBORS_VALUE + ":minNeighbors";
                break;
            case DlibFaceDetectModel.OPENCV_HAAR_MIN_SIZE_KEY:
                result = DlibFaceDetectModel.OPENCV_HAAR_MIN_SIZE_KEY + ":default:" + DlibFaceDetectModel.OPENCV_HAAR_MIN_SIZE_VALUE + ":最小尺寸";
                break;
            case DlibFaceDetectModel.LANDMARK_ENABLE_KEY:
                result = DlibFaceDetectModel.LANDMARK_ENABLE_KEY + ":default:" + DlibFaceDetectModel.LANDMARK_ENABLE_VALUE + ":是否开启人脸特征点检测";
                break;
            case DlibFaceDetectModel.LANDMARK_METHOD_KEY:
                result = DlibFaceDetectModel.LANDMARK_METHOD_KEY + ":default:" + DlibFaceDetectModel.LANDMARK_METHOD_VALUE + ":人脸特征点检测的方法";
                break;
            case DlibFaceDetectModel.GENUINE_ENABLE_KEY:
                result = DlibFaceDetectModel.GENUINE_ENABLE_KEY + ":default:" + DlibFaceDetectModel.GENUINE_ENABLE_VALUE + ":是否开启活体检测";
                break;
            case DlibFaceDetectModel.FACE_RECOGNIZE_TF_ENABLE_KEY:
                result = DlibFaceDetectModel.FACE_RECOGNIZE_TF_ENABLE_KEY + ":default:" + DlibFaceDetectModel.FACE_RECOGNIZE_TF_ENABLE_VALUE + ":是否人脸识别";
                break;
            case DlibFaceDetectModel.QUALITY_ENABLE_KEY:
                result = DlibFaceDetectModel.QUALITY_ENABLE_KEY + ":default:" + DlibFaceDetectModel.QUALITY_ENABLE_VALUE + ":是否开启质量控制";
                break;
            case DlibFaceDetectModel.QUALITY_CLEAR_MIN_KEY:
                result = DlibFaceDetectModel.QUALITY_CLEAR_MIN_KEY + ":default:" + DlibFaceDetectModel.QUALITY_CLEAR_MIN_VALUE + ":清晰度阈值:最小";
                break;
            case DlibFaceDetectModel.QUALITY_CLEAR_MAX_KEY:
                result = DlibFaceDetectModel.QUALITY_CLEAR_MAX_KEY + ":default:" + DlibFaceDetectModel.QUALITY_CLEAR_MAX_VALUE + ":清晰度阈值:最大";
                break;
            case DlibFaceDetectModel.QUALITY_LIGHT_MAX_KEY:
                result = DlibFaceDetectModel.QUALITY_LIGHT_MAX_KEY + ":default:" + DlibFaceDetectModel.QUALITY_LIGHT_MAX_VALUE + ":亮度阈值(K)";
                break;
            case DlibFaceDetectModel.QUALITY_HALO_MAX_KEY:
                result = DlibFaceDetectModel.QUALITY_HALO_MAX_KEY + ":default:" + DlibFaceDetectModel.QUALITY_HALO_MAX_VALUE + ":过曝阈值(K)";
                break;
            case DlibFaceDetectModel.QUALITY_SIMILARITY_MIN_KEY:
                result = DlibFaceDetectModel.QUALITY_SIMILARITY_MIN_KEY + ":default:" + DlibFaceDetectModel.QUALITY_SIMILARITY_MIN_VALUE + ":相似度阈值";
                break;
            case DlibFaceDetectModel.DISTANCE_ENABLE_KEY:
                result = DlibFaceDetectModel.DISTANCE_ENABLE_KEY + ":default:" + DlibFaceDetectModel.DISTANCE_ENABLE_VALUE + ":是否开启距离检测";
                break;
            case DlibFaceDetectModel.DISTANCE_MIN1_KEY:
                result = DlibFaceDetectModel.DISTANCE_MIN1_KEY + ":default:" + DlibFaceDetectModel.DISTANCE_MIN1_VALUE + ":距离的最小值";
                break;
            case DlibFaceDetectModel.DISTANCE_MAX1_KEY:
                result = DlibFaceDetectModel.DISTANCE_MAX1_KEY + ":default:" + DlibFaceDetectModel.DISTANCE_MAX1_VALUE + ":距离的最大值";
                break;
            case DlibFaceDetectModel.SIMILARITY_ENABLE_KEY:
                result = DlibFaceDetectModel.SIMILARITY_ENABLE_KEY + ":default:" + DlibFaceDetectModel.SIMILARITY_ENABLE_VALUE + ":是否开启相似度检测";
                break;
            case DlibFaceDetectModel.SIMILARITY_COUNT_KEY:
                result = DlibFaceDetectModel.SIMILARITY_COUNT_KEY + ":default:" + DlibFaceDetectModel.SIMILARITY_COUNT_VALUE + ":总共收集不相似图片的张数";
                break;
            case DlibFaceDetectModel.FACE_CNN_ENABLE_KEY:
                result = DlibFaceDetectModel.FACE_CNN_ENABLE_KEY + ":default:" + DlibFaceDetectModel.FACE_CNN_ENABLE_VALUE + ":启用";
                break;
            // From here on the cases use the constant names unqualified; these resolve to the same
            // fields of this class.
            case TVM_ENABLE_KEY:
                result = TVM_ENABLE_KEY + ":default:" + TVM_ENABLE_VALUE + ":是否开启tvm";
                break;
            case TVM_MODEL_ID_KEY:
                result = TVM_MODEL_ID_KEY + ":default:" + TVM_MODEL_ID_VALUE + ":tvm模型ID:1 - live, 2 - MobileFaceNet, 3 - atten57";
                break;
            case TVM_CPU_KEY:
                result = TVM_CPU_KEY + ":default:" + TVM_CPU_VALUE + ":tvm cpu : 0 - cpu, 1 - gpu";
                break;
            case TVM_TEMP_DIR_KEY:
                result = TVM_TEMP_DIR_KEY + ":default:" + TVM_TEMP_DIR_VALUE + ":temp folder";
                break;
            case TVM_RUN_SUCCESS_KEY:
                result = TVM_RUN_SUCCESS_KEY + ":default:" + TVM_RUN_SUCCESS_VALUE + ":run success";
                break;
            case GENUINE_RED_ENABLE_KEY:
                result = GENUINE_RED_ENABLE_KEY + ":default:" + GENUINE_RED_ENABLE_VALUE + ":是否开启 活体检测red";
                break;
            case DR_FACE_ENABLE_KEY:
                result = DR_FACE_ENABLE_KEY + ":default:" + DR_FACE_ENABLE_VALUE + ":是否开启 双录-人脸";
                break;
            case DR_FACE_PADDING_KEY:
                result = DR_FACE_PADDING_KEY + ":default:" + DR_FACE_PADDING_VALUE + ":识别人脸前，四周padding 36个像素";
                break;
            case DR_IDCARD_ENABLE_KEY:
                result = DR_IDCARD_ENABLE_KEY + ":default:" + DR_IDCARD_ENABLE_VALUE + ":是否开启 双录-身份证";
                break;
            case DR_CAPTION_ENABLE_KEY:
                result = DR_CAPTION_ENABLE_KEY + ":default:" + DR_CAPTION_ENABLE_VALUE + ":是否开启 双录-标题";
                break;

        }
        return result;
    }
}
