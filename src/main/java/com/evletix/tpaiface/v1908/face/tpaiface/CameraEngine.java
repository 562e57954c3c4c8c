/*
 * Drives a legacy android.hardware.Camera and hands every preview frame to a CameraPreviewThread
 * created for a LiveDetector. The order is New, start(id), then initCamera. start opens the camera
 * and attaches the surface. initCamera picks the preview size, registers the callback and starts
 * the preview. Each frame the callback copies the NV21 bytes into the thread's shared buffer under
 * its lock, signals it and calls fire_start. stop detaches the callback, stops the preview and
 * releases the camera.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class CameraEngine {
	static final String TAG = "CE";
	public PreviewCallBack pre;
	Camera mCamera;
	SurfaceHolder surfaceHolder;
	boolean previewStarted;
	/**
	 * bIfPreview tracks whether initCamera has started the preview; previewStarted (isOn) is set
	 * earlier, by start(), once the surface is attached.
	 */
	boolean bIfPreview;//是否已经预览的标记

	AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
		}
	};

	/**
	 * Construction goes through New; the callback and its preview thread object are built here,
	 * before any camera is opened.
	 */
	private CameraEngine(SurfaceHolder sh,LiveDetector listener,int socket, int client) {
		surfaceHolder = sh;
		pre = new PreviewCallBack(listener,socket, client);
	}
	public boolean isOn(){
		return previewStarted;
	}

	
	public static CameraEngine New(SurfaceHolder sh, LiveDetector listener, int socket, int client) {
		Log.d(TAG, "Creating camera engine");
		return new CameraEngine(sh, listener, socket, client);
	}
	public void requestFocus(){
		// Autofocus is requested only when a camera is open and start() has attached the preview
		// surface.
		if(mCamera==null)return;
		if(isOn())
			mCamera.autoFocus(autoFocusCallback);
	}
	
	
	public static boolean deviceHasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	/**
	 * Returns null instead of throwing when the camera cannot be opened, which start() checks for.
	 */
	public static Camera getCamera(int id){
		Camera c = null;
		try {
			c = Camera.open(id);
		} catch (Exception e) {
			Log.e(TAG, "Cannot getCamera()");
			return null;
		}
		return c;
		
	}
	/**
	 * If opening fails, mCamera stays null and previewStarted stays false, so isOn, requestFocus
	 * and takeShot do nothing. If setPreviewDisplay fails, the camera stays open but is not marked
	 * started.
	 */
	public void start(int id)
	{

		Log.d(TAG, "Entered CameraEngine - start()");
		mCamera = getCamera(id);
		if ( mCamera == null ) {
			return;
		}
		Log.d(TAG, "Got camera hardware");
		try {
			mCamera.setPreviewDisplay(surfaceHolder);
			previewStarted = true;
			Log.d(TAG, "CameraEngine preview started");
		} catch (IOException ex) {
			Log.e(TAG, "Error in setPreviewDisplay");
		}

	}
	
	public void stop() {
		if (mCamera != null) {
			// The callback is removed before stopping and releasing, so no frame is delivered into
			// a released camera; previewStarted is cleared even when no camera was open.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			bIfPreview=false;
			mCamera.release();
			mCamera = null;
		}
		previewStarted = false;
		Log.d(TAG, "CameraEngine Stopped");
	}
	
	public void takeShot(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg){
		if(isOn()){
			mCamera.takePicture(shutter, raw, jpeg);
		}
	}

	/**
	 * gdegree goes to setDisplayOrientation; wanted_size.width is the minimum preview width to
	 * look for.
	 */
	public void initCamera(int gdegree,MySize wanted_size) {//设置相机预览参数
		Log.i(TAG, "going into initCamera");
		// A running preview is stopped first so the new parameters and size can be applied before
		// restarting.
		if(bIfPreview){//如果已经预览则先停止
			mCamera.stopPreview();
		}
		if (mCamera != null) {
			try {
				Parameters parameters = mCamera.getParameters();//获取配置项类
				parameters.setPreviewFormat(ImageFormat.NV21);//设置预览视频是的图像格式
				List<Size> supportedPictureSizes = mCamera.getParameters().getSupportedPictureSizes();
				List<Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
				List<Integer> supportedPreviewFormats = mCamera.getParameters().getSupportedPreviewFormats();
				mCamera.getParameters().getSupportedPreviewFrameRates();
				Log.i("CEinitCamera", "cyy support parameters is ");
				for (int i = 0; i < supportedPictureSizes.size(); i++) {
						Size Supported_psize=supportedPictureSizes.get(i);
						Log.i("CEinitCamera", "PictrueSize,"+"width: "+Supported_psize.width+" height"+Supported_psize.height);
				}

				Size BestPSize = null;
				// Picks the narrowest supported preview width that is at least the wanted width.
				// Example: wanted 640 with widths 1920, 1280, 640 and 320 gives 640, since 1920
				// and 1280 are wider and 320 is too narrow.
				for (int i = 0; i < supportedPreviewSizes.size(); i++) {
					Size Supported_psize=supportedPreviewSizes.get(i);
					Log.i("CEinitCamera", "PreviewSize,"+"width: "+Supported_psize.width+" height"+Supported_psize.height);
					//挑选一个最优预览尺寸
					if (Supported_psize.width >= wanted_size.width ){
						if (BestPSize == null || Supported_psize.width < BestPSize.width){
							BestPSize = Supported_psize;
						}
					}
				}
				Log.i("CEinitCamera", "BestPreviewSize,"+"width: "+BestPSize.width+" height"+BestPSize.height);

				for (int i = 0; i < supportedPreviewFormats.size(); i++) {
					Log.i("CEinitCamera", "previewformates:" + supportedPreviewFormats.get(i));
				}
				// The preview thread's frame size is set from the chosen size before the preview
				// starts, so the first frames are read with matching dimensions.
				pre.mPreviewThread.mYuvImageWidth = BestPSize.width;
				pre.mPreviewThread.mYuvImageHeight = BestPSize.height;
				parameters.setPreviewSize(pre.mPreviewThread.mYuvImageWidth, pre.mPreviewThread.mYuvImageHeight);
				parameters.set("orientation", "portrait");//竖屏
				parameters.set("rotation", 90);//照片旋转


				mCamera.setDisplayOrientation(gdegree);//选择摄像头的旋转角度，正好对应activity的选择的横竖屏方向0 90 180 270
				mCamera.setParameters(parameters);
				mCamera.setPreviewCallback(pre);//数据监听
				mCamera.startPreview();//start
				bIfPreview=true;//标记预览已经开始
				// The size is read back after startPreview and overrides the chosen size, so the
				// preview thread uses whatever size the camera actually applied.
				Size reallyUsedSize = mCamera.getParameters().getPreviewSize();
				pre.mPreviewThread.mYuvImageHeight=reallyUsedSize.height;//以相机实际采用的预览尺寸为准
				pre.mPreviewThread.mYuvImageWidth=reallyUsedSize.width;
				Log.i("CEinitCamera", "after setting, "+"previewSize:"+"width: "+reallyUsedSize.width+" height: "+reallyUsedSize.height);
				Size reallyUsedPSize = mCamera.getParameters().getPictureSize();
				Log.i("CEinitCamera", "after setting, "+"pictruesize:"+"width: "+reallyUsedPSize.width+" height: "+reallyUsedPSize.height);
				Log.i("CEinitCamera", "after setting, "+"previewformate is "+mCamera.getParameters().getPreviewFormat());
				Log.i("CEinitCamera", "after setting, "+"previewframetate is "+mCamera.getParameters().getPreviewFrameRate());

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	//PreviewCallback 程序获取数据的接口
	public class PreviewCallBack implements PreviewCallback {
		public CameraPreviewThread mPreviewThread;
		int preview_count = 0;
		public PreviewCallBack(LiveDetector listener,int socket, int client) {
			mPreviewThread = new CameraPreviewThread(listener,socket, client);
		}
		public void onPreviewFrame(byte[] data, Camera camera) {
			try {
				// The counter only drives the log below, which fires once every 200 frames.
				preview_count++;

				if(preview_count % 200 == 0) { //每200帧显示一下
					Log.i(TAG, "going into onPreviewFrame. " + String.valueOf(preview_count));
				}
				mPreviewThread.mYuvDataLocker.lock();
				try{	//复制相机数据，交给预览线程处理
					// The buffer is reallocated only when missing or too small.
					// mYuvDataFromCameraLen records the valid length, since a reused array can be
					// longer than the current frame.
					if(mPreviewThread.mYuvDataFromCamera==null || mPreviewThread.mYuvDataFromCameraLen<data.length){
						mPreviewThread.mYuvDataFromCamera=new byte[data.length];
					}
					mPreviewThread.mYuvDataFromCameraLen=data.length;
					// Copying under the lock gives the preview thread its own snapshot,
					// independent of the callback's array, and mCond is signalled before the lock
					// is released.
					System.arraycopy(data, 0, mPreviewThread.mYuvDataFromCamera, 0, data.length);
					
					mPreviewThread.mCond.open();
				}finally{
					mPreviewThread.mYuvDataLocker.unlock();
				}
				// fire_start is called after the lock is released, once per frame; any exception
				// here is only logged, so one bad frame does not stop later callbacks.
				mPreviewThread.fire_start();
			} catch (Exception e) {
				Log.v("System.out", e.toString());
			}
		}

	}
}
