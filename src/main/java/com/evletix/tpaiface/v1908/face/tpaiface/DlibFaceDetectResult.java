/*
 * Defines three families of integer result codes and maps any of them to a short Chinese message.
 * Detection results use -1, 0 and 100 to 400, quality results use 899 to 903, and similarity
 * results use 801 to 807. Because the ranges never overlap, get_message can resolve all three
 * families in a single switch.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

public class DlibFaceDetectResult {
	/* GENUINE START */
	public static final int DFR_SUCCESS = 0;// 活体，通过
	/**
	 * The hundreds digit groups detection results: 1xx no face, 2xx distance, 3xx image quality,
	 * 4xx liveness.
	 */
	public static final int DFR_NO_FACE = 100;// 如果未检测到面部
	public static final int DFR_DISTANCE_TOO_FAR = 200;// 脸部距离太远
	public static final int DFR_DISTANCE_TOO_NEAR = 201;// 脸部距离太近
	public static final int DFR_QUALITY_DARK = 300;// 脸部质量: 太暗
	public static final int DFR_QUALITY_HALO = 301;// 脸部质量: 太亮
	public static final int DFR_QUALITY_BLUR = 302;// 图像质量: 模糊
	public static final int DFR_NOT_GENUINE = 400; // 不是活体
	public static final int DFR_UNKNOWN = -1; // 未知
	/* GENUINE END */

	/* QUALITY START */
	public static final int QE_CLEAR = 900;// 清晰
	/**
	 * Quality codes sit in 899 to 903, with unknown placed just below clear (900).
	 */
	public static final int QE_BLUR = 901;// 模糊
	public static final int QE_DARK = 902;// 太暗
	public static final int QE_HALO = 903;// 曝光
	public static final int QE_UNKNOWN = 899;// 未知
	/* QUALITY END */

	/* SIMILARITY START */
	public static final int SCR_UNKNOWN = 801;//未知状态
	/**
	 * Similarity codes 801 to 807 must stay apart from the quality and detection ranges, since all
	 * share one switch.
	 */
	public static final int SCR_NOT_ENABLED = 802;//相似性检测未启用
	public static final int SCR_SIMILAR = 803;//存在相似图片
	public static final int SCR_NOT_SIMILAR = 804;//不存在相似图片
	public static final int SCR_RESET_OK = 805;//内部变量已重置
	public static final int SCR_IMAGE_ID_ERROR = 806;//图片id不正确
	public static final int SCR_NO_FACE = 807;//图片无人脸
	/* SIMILARITY END */

	public static String get_message(int code) {
		// Unknown codes return their decimal form, e.g. get_message(500) returns "500".
		String retVal = String.valueOf(code);
		// Switch labels must be distinct constants, so giving two codes in different families the
		// same value stops the class compiling.
		switch (code) {
		case DFR_UNKNOWN:
			retVal = "未知状态";
			break;
		case DFR_SUCCESS:
			// Success (0) maps to a prompt to face the screen, not to a pass message.
			retVal = "请正对屏幕";
			break;
		case DFR_NO_FACE:
			retVal = "没有人脸";
			break;
		case DFR_DISTANCE_TOO_FAR:
			retVal = "请靠前";
			break;
		case DFR_DISTANCE_TOO_NEAR:
			retVal = "请后移";
			break;
		case DFR_QUALITY_DARK:
			retVal = "光线太暗";
			break;
		case DFR_QUALITY_HALO:
			retVal = "光线太亮";
			break;
		case DFR_QUALITY_BLUR:
			retVal = "请对焦";
			break;
		case DFR_NOT_GENUINE:
			retVal = "请勿使用照片";
			break;
		case QE_UNKNOWN:
			retVal = "error";
			break;
		case QE_CLEAR:
			retVal = "清晰";
			break;
		case QE_BLUR:
			retVal = "模糊";
			break;
		case QE_DARK:
			retVal = "太暗";
			break;
		case QE_HALO:
			retVal = "曝光";
			break;
		// This gives the same text as DFR_UNKNOWN, so the message alone cannot tell which family
		// the code came from.
		case SCR_UNKNOWN:
			retVal = "未知状态";
			break;
		case SCR_NOT_ENABLED:
			retVal = "相似性检测未启用";
			break;
		case SCR_SIMILAR:
			retVal = "存在相似图片";
			break;
		case SCR_NOT_SIMILAR:
			retVal = "不存在相似图片";
			break;
		case SCR_RESET_OK:
			retVal = "内部变量已重置";
			break;
		case SCR_IMAGE_ID_ERROR:
			retVal = "图片id不正确(>=0x8000)";
			break;
		case SCR_NO_FACE:
			retVal = "没有人脸";
			break;
		default:
			break;
		}

		return retVal;
	}

}
