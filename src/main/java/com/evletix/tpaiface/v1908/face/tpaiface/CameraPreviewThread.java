/*
 * Runs a worker loop that waits until mCond is opened, then copies the latest camera YUV frame
 * into its own buffer under mYuvDataLocker. It turns that copy into a rotated bitmap and runs face
 * verification and local landmark detection on it. When landmarks are found, it posts the results
 * to the views on the UI thread. fire_start must be called once to begin the loop.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.graphics.Bitmap;
import android.os.ConditionVariable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.tpaiface.v1908.face.tpaiface.baidu.FaceVerify;
import com.evletix.tpaiface.v1908.face.tpaiface.baidu.VerifyResult;

import java.util.concurrent.locks.ReentrantLock;

public class CameraPreviewThread extends Thread {
    final static String TAG = "CPT";
    LiveDetector detector;
    public TextView tvMessage;
    public ImageView mViewDst;
    public ImageView mViewSrc;
    public byte[] mYuvData;

    boolean started_ = false;
    public volatile int mYuvDataFromCameraLen = 0;
    public volatile byte[] mYuvDataFromCamera = null;
    public ConditionVariable mCond = new ConditionVariable();

    public int mYuvImageWidth = 320;
    public int mYuvImageHeight = 240;
    public ReentrantLock mYuvDataLocker = new ReentrantLock();
    public int mYuvDataLen = 0;
    int m_rotate_angle=0;
    int m_text_size = 25;
    public CameraPreviewThread(LiveDetector detector,int rotate_angle,int text_size) {
        this.detector = detector;
        m_rotate_angle = rotate_angle;
        m_text_size = text_size;
    }

    @Override
    public void run() {
        while (true) {
            // Calling close right after block resets the gate, so the next pass waits for a fresh
            // open; several opens that arrive during one pass cause only one extra pass.
            mCond.block();
            mCond.close();

            // do memcpy
            {
                mYuvDataLocker.lock();
                try {
                    // The buffer is reallocated only when it is missing or too small, so a shorter
                    // frame reuses the larger array and mYuvDataLen records how many bytes are
                    // valid.
                    if (mYuvDataLen < mYuvDataFromCameraLen|| mYuvData == null) {
                        mYuvData = new byte[mYuvDataFromCameraLen];
                    }
                    mYuvDataLen = mYuvDataFromCameraLen;
                    System.arraycopy(mYuvDataFromCamera, 0, mYuvData, 0, mYuvDataFromCameraLen);
                } finally {
                    mYuvDataLocker.unlock();
                }
            }

            // Exceptions are caught here so that one bad frame does not end the thread.
            try {
                handle_image();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void handle_image() {
        // The frame is read with mYuvImageWidth and mYuvImageHeight, which default to 320x240 and
        // must match the camera frame size.
        Bitmap origin = ImageUtils.yuv2bitmap(mYuvData, mYuvImageWidth, mYuvImageHeight);

        Bitmap origin_small = ImageUtils.rotaingImageView(m_rotate_angle, origin);
        origin.recycle();

        // If verification throws, this default result is kept, so the message text is still built.
        VerifyResult finalRet = new VerifyResult();
        try {
            finalRet = FaceVerify.faceVerifyInThread(origin_small, false, 3000);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The clock is read before detect_face, so the timing string covers the detection call.
        long getclock = ElapsedTicks.getclock();
        LiveDetectorResult ret = detector.detect_face(origin_small);
        if (ret.points != null){
            Bitmap dst = detector.detector.draw_face(origin_small, ret.points, m_text_size);

            String local_sdk_time = DlibFace68PointsMessage.get_local_sdk_time_string(detector.detector,ret,getclock);

            final String msg_text = local_sdk_time + "\n" + finalRet.toString();
            // View changes are posted because this worker thread must not modify views directly.
            mViewDst.post(new Runnable() {
                @Override
                public void run() {
                    mViewDst.setImageBitmap(dst);
                    tvMessage.setText(msg_text);
                }
            });

            // The aligned image is made before origin_small is recycled, and draw_face already
            // used it above, so this order is required.
            Bitmap saveDst2Dir = OpencvUtils.rotate(origin_small, ret.points);
            origin_small.recycle();

            final Bitmap finalDst = saveDst2Dir;
            mViewSrc.post(new Runnable() {
                @Override
                public void run() {
                    mViewSrc.setImageBitmap(finalDst);
                }
            });
        }
    }

    public void fire_start() {
        // The flag stops a second start() on the same Thread, which would throw
        // IllegalThreadStateException.
        if (!started_) {
            started_ = true;
            start();
        }
    }
}
