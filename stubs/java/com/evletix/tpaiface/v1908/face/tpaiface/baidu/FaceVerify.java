/*
 * Stand-in for the online face verification service (named "baidu" in the code). The service
 * cannot be reached from here, so every request is answered "service unavailable" - never
 * "verified" - on a worker thread, within the caller's time limit.
 */
package com.evletix.tpaiface.v1908.face.tpaiface.baidu;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class FaceVerify {

    /**
     * Runs the request on its own thread and waits at most timeout_ms; a timeout throws
     * TimeoutException, a failed request its exception.
     */
    public static VerifyResult faceVerifyInThread(final Bitmap image, final boolean live, int timeout_ms) throws Exception {
        FutureTask<VerifyResult> task = new FutureTask<VerifyResult>(new Callable<VerifyResult>() {
            @Override
            public VerifyResult call() {
                return verify(image, live);
            }
        });
        Thread thread = new Thread(task, "FaceVerify");
        thread.setDaemon(true);
        thread.start();
        return task.get(timeout_ms, TimeUnit.MILLISECONDS);
    }

    static VerifyResult verify(Bitmap image, boolean live) {
        VerifyResult result = new VerifyResult();
        result.image_width = image.getWidth();
        result.image_height = image.getHeight();
        result.error_code = VerifyResult.SERVICE_UNAVAILABLE;
        result.error_msg = "在线人脸验证服务不可用";
        return result;
    }
}
