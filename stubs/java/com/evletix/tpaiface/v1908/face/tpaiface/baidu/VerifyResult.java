/*
 * Stand-in for the result type of the online face verification service (named "baidu" in the
 * code), which is not available here. Holds what the stand-in FaceVerify reports.
 */
package com.evletix.tpaiface.v1908.face.tpaiface.baidu;

public class VerifyResult {
    public static final int NOT_VERIFIED = -1;
    public static final int SERVICE_UNAVAILABLE = -2;

    public int error_code = NOT_VERIFIED;
    public String error_msg = "未验证";
    public boolean verified = false;
    public int image_width;
    public int image_height;

    @Override
    public String toString() {
        return String.format("在线验证: %s (code=%d, %dx%d)", verified ? "通过" : error_msg, error_code, image_width, image_height);
    }
}
