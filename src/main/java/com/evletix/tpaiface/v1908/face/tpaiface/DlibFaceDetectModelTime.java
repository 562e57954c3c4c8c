/*
 * Names sixteen timing slots, indexes 0 to 15 into an int array of per-stage timings, and turns a
 * slot index into a label. to_string and to_desc each map an index to text through a switch, and
 * return the decimal index when it matches no slot. get_time reads one entry of a caller-supplied
 * array, and every named getter calls it with its own fixed slot. No state is kept between calls,
 * so the methods can be called in any order.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

public class DlibFaceDetectModelTime {
	/**
	 * Each constant is a position in the timing array, not a time value; entry
	 * t[SDK_MODEL_TIME_BLUR] holds the blur stage's figure.
	 */
	public static final int SDK_MODEL_TIME_TOTAL = 0;	// SDK总耗时
	public static final int SDK_MODEL_TIME_BLUR = 1;	// 清晰度/抖动
	public static final int SDK_MODEL_TIME_OPENCV_HAAR = 2;	// 人脸检测
	public static final int SDK_MODEL_TIME_LANDMARK = 3;	// 人脸特征点检测
	public static final int SDK_MODEL_TIME_GENUINE = 4;	// 活体检测
	public static final int SDK_MODEL_TIME_FACE_RECOGNIZE_TF = 5;	// tensforflow: 人脸识别
	public static final int SDK_MODEL_TIME_QUALITY = 6;	// 质量控制
	public static final int SDK_MODEL_TIME_DISTANCE = 7;	// 距离检测
	public static final int SDK_MODEL_TIME_SIMILARITY = 8;	// 相似性检测
	public static final int SDK_MODEL_TIME_BUSINESS = 9;	// 业务逻辑
	public static final int SDK_MODEL_TIME_FACE_CNN = 10;	// detect face cnn
	public static final int SDK_MODEL_TIME_TVM = 11;	// tvm
	public static final int SDK_MODEL_TIME_GENUINE_RED = 12;	// 活体检测red
	public static final int SDK_MODEL_TIME_DR_FACE = 13;	// 双录-人脸
	public static final int SDK_MODEL_TIME_DR_IDCARD = 14;	// 双录-身份证
	public static final int SDK_MODEL_TIME_DR_CAPTION = 15;	// 双录-标题

	/**
	 * Equals the number of slots, one more than the highest index 15, so an array of this length
	 * has room for every slot; a new slot needs the next index here and a raised count.
	 */
	public static final int SDK_MODEL_TIME_COUNT = 16;

	/**
	 * Returns "NAME:index:description" for a known slot, e.g. 3 gives "SDK_MODEL_TIME_LANDMARK:3:"
	 * plus its description.
	 */
	public static String to_string(int val) {
		// Fallback for indexes outside 0 to 15, so to_string(16) or to_string(-1) returns "16" or
		// "-1" instead of throwing.
		String retVal = String.valueOf(val);
		switch (val) {
		case SDK_MODEL_TIME_TOTAL:
			retVal = "SDK_MODEL_TIME_TOTAL:0:SDK总耗时";
			break;
		case SDK_MODEL_TIME_BLUR:
			retVal = "SDK_MODEL_TIME_BLUR:1:清晰度/抖动";
			break;
		case SDK_MODEL_TIME_OPENCV_HAAR:
			retVal = "SDK_MODEL_TIME_OPENCV_HAAR:2:人脸检测";
			break;
		case SDK_MODEL_TIME_LANDMARK:
			retVal = "SDK_MODEL_TIME_LANDMARK:3:人脸特征点检测";
			break;
		case SDK_MODEL_TIME_GENUINE:
			retVal = "SDK_MODEL_TIME_GENUINE:4:活体检测";
			break;
		case SDK_MODEL_TIME_FACE_RECOGNIZE_TF:
			retVal = "SDK_MODEL_TIME_FACE_RECOGNIZE_TF:5:tensforflow: 人脸识别";
			break;
		case SDK_MODEL_TIME_QUALITY:
			retVal = "SDK_MODEL_TIME_QUALITY:6:质量控制";
			break;
		case SDK_MODEL_TIME_DISTANCE:
			retVal = "SDK_MODEL_TIME_DISTANCE:7:距离检测";
			break;
		case SDK_MODEL_TIME_SIMILARITY:
			retVal = "SDK_MODEL_TIME_SIMILARITY:8:相似性检测";
			break;
		case SDK_MODEL_TIME_BUSINESS:
			retVal = "SDK_MODEL_TIME_BUSINESS:9:业务逻辑";
			break;
		case SDK_MODEL_TIME_FACE_CNN:
			retVal = "SDK_MODEL_TIME_FACE_CNN:10:detect face cnn";
			break;
		case SDK_MODEL_TIME_TVM:
			retVal = "SDK_MODEL_TIME_TVM:11:tvm";
			break;
		case SDK_MODEL_TIME_GENUINE_RED:
			retVal = "SDK_MODEL_TIME_GENUINE_RED:12:活体检测red";
			break;
		case SDK_MODEL_TIME_DR_FACE:
			retVal = "SDK_MODEL_TIME_DR_FACE:13:双录-人脸";
			break;
		case SDK_MODEL_TIME_DR_IDCARD:
			retVal = "SDK_MODEL_TIME_DR_IDCARD:14:双录-身份证";
			break;
		case SDK_MODEL_TIME_DR_CAPTION:
			retVal = "SDK_MODEL_TIME_DR_CAPTION:15:双录-标题";
			break;
		default:
			break;
		}
		return retVal;
	}

	/**
	 * Same mapping as to_string but returns only the description part, with the same decimal
	 * fallback for unknown indexes.
	 */
	public static String to_desc(int val) {
		String retVal = String.valueOf(val);
		switch (val) {
		case SDK_MODEL_TIME_TOTAL:
			retVal = "SDK总耗时";
			break;
		case SDK_MODEL_TIME_BLUR:
			retVal = "清晰度/抖动";
			break;
		case SDK_MODEL_TIME_OPENCV_HAAR:
			retVal = "人脸检测";
			break;
		case SDK_MODEL_TIME_LANDMARK:
			retVal = "人脸特征点检测";
			break;
		case SDK_MODEL_TIME_GENUINE:
			retVal = "活体检测";
			break;
		case SDK_MODEL_TIME_FACE_RECOGNIZE_TF:
			retVal = "tensforflow: 人脸识别";
			break;
		case SDK_MODEL_TIME_QUALITY:
			retVal = "质量控制";
			break;
		case SDK_MODEL_TIME_DISTANCE:
			retVal = "距离检测";
			break;
		case SDK_MODEL_TIME_SIMILARITY:
			retVal = "相似性检测";
			break;
		case SDK_MODEL_TIME_BUSINESS:
			retVal = "业务逻辑";
			break;
		case SDK_MODEL_TIME_FACE_CNN:
			retVal = "detect face cnn";
			break;
		case SDK_MODEL_TIME_TVM:
			retVal = "tvm";
			break;
		case SDK_MODEL_TIME_GENUINE_RED:
			retVal = "活体检测red";
			break;
		case SDK_MODEL_TIME_DR_FACE:
			retVal = "双录-人脸";
			break;
		case SDK_MODEL_TIME_DR_IDCARD:
			retVal = "双录-身份证";
			break;
		case SDK_MODEL_TIME_DR_CAPTION:
			retVal = "双录-标题";
			break;
		default:
			break;
		}
		return retVal;
	}

	/**
	 * Reads the array without any check: a null array throws NullPointerException and an index
	 * outside 0 to t.length-1 throws ArrayIndexOutOfBoundsException.
	 */
	public static int get_time(int[] t, int modelTime) {
		return t[modelTime];
	}

	/**
	 * Each getter below fixes one slot, e.g. get_landmark(t) returns t[3] and get_tvm(t) returns
	 * t[11].
	 */
	public static int get_total(int[] t) {
		return get_time(t, SDK_MODEL_TIME_TOTAL);
	}

	public static int get_blur(int[] t) {
		return get_time(t, SDK_MODEL_TIME_BLUR);
	}

	public static int get_opencv_haar(int[] t) {
		return get_time(t, SDK_MODEL_TIME_OPENCV_HAAR);
	}

	public static int get_landmark(int[] t) {
		return get_time(t, SDK_MODEL_TIME_LANDMARK);
	}

	public static int get_genuine(int[] t) {
		return get_time(t, SDK_MODEL_TIME_GENUINE);
	}

	public static int get_face_recognize_tf(int[] t) {
		return get_time(t, SDK_MODEL_TIME_FACE_RECOGNIZE_TF);
	}

	public static int get_quality(int[] t) {
		return get_time(t, SDK_MODEL_TIME_QUALITY);
	}

	public static int get_distance(int[] t) {
		return get_time(t, SDK_MODEL_TIME_DISTANCE);
	}

	public static int get_similarity(int[] t) {
		return get_time(t, SDK_MODEL_TIME_SIMILARITY);
	}

	public static int get_business(int[] t) {
		return get_time(t, SDK_MODEL_TIME_BUSINESS);
	}

	public static int get_face_cnn(int[] t) {
		return get_time(t, SDK_MODEL_TIME_FACE_CNN);
	}

	public static int get_tvm(int[] t) {
		return get_time(t, SDK_MODEL_TIME_TVM);
	}

	public static int get_genuine_red(int[] t) {
		return get_time(t, SDK_MODEL_TIME_GENUINE_RED);
	}

	public static int get_dr_face(int[] t) {
		return get_time(t, SDK_MODEL_TIME_DR_FACE);
	}

	public static int get_dr_idcard(int[] t) {
		return get_time(t, SDK_MODEL_TIME_DR_IDCARD);
	}

	/**
	 * Reads index 15, the highest slot, so the array must have at least SDK_MODEL_TIME_COUNT (16)
	 * entries for this getter to succeed.
	 */
	public static int get_dr_caption(int[] t) {
		return get_time(t, SDK_MODEL_TIME_DR_CAPTION);
	}

}
