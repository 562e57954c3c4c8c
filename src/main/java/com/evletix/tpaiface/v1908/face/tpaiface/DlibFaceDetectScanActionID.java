/*
 * Assigns integer ids to scan actions and gives each a readable label. Gesture, infrared and
 * similarity actions use fixed values. The dual-recording actions are offsets from ACTION_DR_BEGIN
 * and sit between it and ACTION_DR_END. to_string labels each of the eighteen constants by exact
 * value and returns the decimal id for anything else.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

public class DlibFaceDetectScanActionID {
	/* COMMON START */
	public static final int ACTION_ID_YAW = 0x00000004; // 摇头
	public static final int ACTION_ID_PITCH = 0x00000008; // 点头
	public static final int ACTION_ID_MOUTH = 0x00000010; // 张嘴
	public static final int ACTION_ID_LIVE_RED = 0x00000020; // 红外活体识别
	public static final int ACTION_ID_SIMILARITY = 0x00008000; // 相似性检测
	public static final int ACTION_ID_SIMILARITY_RESET = 0x00007fff; // 重置相似性检测内部变量

	/* COMMON END */
	// BEGIN
	public static final int ACTION_DR_BEGIN = 0x003f;
	// Dual recording (human face)
	public static final int ACTION_DR_FACE = ACTION_DR_BEGIN + 1;
	/**
	 * Dual-recording ids are ACTION_DR_BEGIN (0x3f = 63) plus an offset: face 64 to 66, ID card 67
	 * to 69, caption 70 to 72 and license 75, all below ACTION_DR_END (0x4f = 79). Changing BEGIN
	 * shifts every one of them.
	 */
	public static final int ACTION_DR_FACE_BLUR = ACTION_DR_BEGIN + 2;
	public static final int ACTION_DR_FACE_WITH_BLUR = ACTION_DR_BEGIN + 3;

	// Dual recording (identity card)
	public static final int ACTION_DR_IDCARD = ACTION_DR_BEGIN + 4;
	/**
	 * Each group follows the same three steps: offset n is the detection, n+1 the blur check
	 * inside it, and n+2 detection with blur.
	 */
	public static final int ACTION_DR_IDCARD_BLUR = ACTION_DR_BEGIN + 5;
	public static final int ACTION_DR_IDCARD_WITH_BLUR = ACTION_DR_BEGIN + 6;
	/* caption */
	public static final int ACTION_DR_CAPTION = ACTION_DR_BEGIN + 7;
	/**
	 * Offsets 10, 11 and 13 to 15 (values 73, 74 and 76 to 78) are not assigned to any constant.
	 */
	public static final int ACTION_DR_CAPTION_BLUR = ACTION_DR_BEGIN + 8;
	public static final int ACTION_DR_CAPTION_WITH_BLUR = ACTION_DR_BEGIN + 9;
	/* license */
	public static final int ACTION_DR_IDCARD_LICENSE = ACTION_DR_BEGIN + 12;
	// END
	public static final int ACTION_DR_END = 0x004f;

	/**
	 * Matches exact values only, so a combined value such as YAW|PITCH (12) is returned as "12".
	 * The range markers BEGIN and END get their own labels.
	 */
	public static String to_string(int action) {
		// Fallback for an id no case matches, e.g. to_string(100) returns "100".
		String retVal = String.valueOf(action);
		// The case values must stay distinct, so a new dual-recording offset that collides with an
		// existing id fails to compile.
		switch (action) {
		case DlibFaceDetectScanActionID.ACTION_ID_YAW:
			retVal = "ACTION_ID_YAW:摇头";
			break;
		case DlibFaceDetectScanActionID.ACTION_ID_PITCH:
			retVal = "ACTION_ID_PITCH:点头";
			break;
		case DlibFaceDetectScanActionID.ACTION_ID_MOUTH:
			retVal = "ACTION_ID_MOUTH:张嘴";
			break;
		case DlibFaceDetectScanActionID.ACTION_ID_LIVE_RED:
			retVal = "ACTION_ID_LIVE_RED:红外活体识别";
			break;
		case ACTION_DR_BEGIN:
			retVal = "ACTION_DR_BEGIN:双录：开始";
			break;
		case ACTION_DR_FACE:
			retVal = "ACTION_DR_FACE:双录：人脸检测";
			break;
		case ACTION_DR_FACE_BLUR:
			retVal = "ACTION_DR_FACE_BLUR:双录：人脸检测内的 模糊检测";
			break;
		case ACTION_DR_FACE_WITH_BLUR:
			retVal = "ACTION_DR_FACE_WITH_BLUR:双录：人脸检测 + 模糊检测";
			break;
		case ACTION_DR_IDCARD:
			retVal = "ACTION_DR_IDCARD:双录：身份证检测";
			break;
		case ACTION_DR_IDCARD_BLUR:
			retVal = "ACTION_DR_IDCARD_BLUR:双录：身份证检测内的 模糊检测";
			break;
		case ACTION_DR_IDCARD_WITH_BLUR:
			retVal = "ACTION_DR_IDCARD_WITH_BLUR:双录：身份证检测 + 模糊检测";
			break;
		case ACTION_DR_CAPTION:
			retVal = "ACTION_DR_CAPTION:双录：文本标题检测";
			break;
		case ACTION_DR_CAPTION_BLUR:
			retVal = "ACTION_DR_CAPTION_BLUR:双录：文本标题检测内的 模糊检测";
			break;
		case ACTION_DR_CAPTION_WITH_BLUR:
			retVal = "ACTION_DR_CAPTION_WITH_BLUR:双录：文本标题检测 + 模糊检测";
			break;
		case ACTION_ID_SIMILARITY:
			retVal = "ACTION_ID_SIMILARITY:相似性检测";
			break;
		case ACTION_DR_END:
			retVal = "ACTION_DR_END:双录：结束";
			break;
		case ACTION_DR_IDCARD_LICENSE:
			retVal = "ACTION_DR_IDCARD_LICENSE:双录：执业证检测(测试)";
			break;
		// The reset id has a label separate from the similarity id it sits just below.
		case DlibFaceDetectScanActionID.ACTION_ID_SIMILARITY_RESET:
			retVal = "ACTION_ID_SIMILARITY_RESET:重置相似性检测内部变量";
			break;
		default:
			break;
		}
		return retVal;
	}

}
