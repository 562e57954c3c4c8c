/*
 * Single shared controller for android.hardware.Camera, reached through instance. autoPreview
 * registers a surface callback. When the surface is created, the camera is opened, given a picture
 * size, JPEG format and continuous focus when supported, and then previewed. Surface change and
 * destruction do nothing, so close must be called to release the camera. takePicture works only
 * while a camera is open, and it restarts the preview before passing on the image bytes. Errors
 * are printed and swallowed, and a setup failure closes the camera.
 */
package com.evletix.life.tpsl_sdk.camera

import android.graphics.ImageFormat
import android.hardware.Camera
import android.view.SurfaceHolder

class CameraManager private constructor() {

    private var camera: Camera? = null
    /** 打开哪个camera 默认为0 */
    private var cameraId = 0

    /** 关联到surfaceview  */
    fun autoPreview(holder: SurfaceHolder) {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder?) {
                onSurfaceCreated(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
            }

        })
    }

    private fun open() {
        try {
            // An already open camera is reused. If Camera.open fails, camera stays null and later
            // steps skip through their null checks.
            if (camera == null) {
                camera = Camera.open(cameraId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopPreview() {
        try {
            camera?.let {
                it.stopPreview()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the preview, releases the camera and nulls the reference so the next surface creation
     * reopens it; with no camera open it does nothing.
     */
    fun close() {
        try {
            stopPreview()
            camera?.let {
                it.setPreviewCallback(null)
                it.release()
                camera = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun takePicture(shutterCallback: () -> Unit, callback: (ByteArray) -> Unit) {
        try {
            // With no open camera the call is ignored and neither callback fires.
            camera?.let {
                it.takePicture(Camera.ShutterCallback { shutterCallback() }, null, Camera.PictureCallback { data, _ ->
                    // Taking a picture stops the preview, so it is started again for the next capture.
                    try {
                        camera?.startPreview()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    callback(data)
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private object Holder {
        val holder = CameraManager()
    }

    private fun onSurfaceCreated(holder: SurfaceHolder?) {
        try {
            open()

            camera?.let {
                it.setPreviewDisplay(holder)
                //获取Camera实例Parameters
                val parameters = it.parameters
                //设置图片大小
                val bestPictureSize = getBestPictureSize(1280, 720)!!
                parameters?.setPictureSize(bestPictureSize.width, bestPictureSize.height)
                //设置照片的格式
                parameters?.pictureFormat = ImageFormat.JPEG
                //设置持续对焦
                val supportedFocusModes = parameters?.supportedFocusModes
                if (supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                    parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                }
                it.parameters = parameters
                it.startPreview()
                // 开启快门声音
                it.enableShutterSound(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            close()
        }
    }

    /**
     * Picks a size in three passes. First it looks for an exact match of the target with the
     * larger side first. Then it takes the closest height among sizes with the same aspect ratio,
     * and then the closest height overall. It returns null only when no sizes are listed.
     */
    private fun getBestPictureSize(bestWidth: Int, bestHeight: Int): Camera.Size? {
        // 如果有符合的分辨率 则直接返回
        val supportedPictureSizes = camera?.parameters?.supportedPictureSizes
        // Puts the larger side first, so a request of 720 by 1280 becomes 1280 by 720.
        val perfectWidth = if (bestHeight > bestWidth) bestHeight else bestWidth
        val perfectHeight = if (bestHeight <= bestWidth) bestHeight else bestWidth
        var finalSize: Camera.Size? = null
        supportedPictureSizes?.forEach { size: Camera.Size ->
            if (size.width == perfectWidth && size.height == perfectHeight) {
                finalSize = size
                return@forEach
            }
        }
        if (finalSize != null) return finalSize
        // 得到与传入的宽高比最接近的size
        val bestSupportedRatio = perfectWidth.toDouble() / perfectHeight
        supportedPictureSizes?.forEach { size: Camera.Size ->
            if (Math.abs(bestSupportedRatio - size.width.toDouble() / size.height) < 0.001) {
                // 如果已经找到了一个宽高比例一样的 需要和上一个进行对比
                val lastCompleteSize = finalSize
                // On ties the earlier size is kept, because only a strictly smaller height
                // distance replaces it.
                if (finalSize == null ||
                        Math.abs(size.height - perfectHeight) < Math.abs(lastCompleteSize!!.height - perfectHeight)) {
                    finalSize = size
                }
            }
        }
        if (finalSize != null) return finalSize
        // 得到与传入的高度最接近的size
        supportedPictureSizes?.forEach { size: Camera.Size ->
            val lastCompleteSize = finalSize
            // This pass ignores ratio: for a target height of 720, a size 960 high beats one 1080
            // high.
            if (finalSize == null || Math.abs(size.height - perfectHeight) < Math.abs(lastCompleteSize!!.height - perfectHeight)) {
                finalSize = size
            }
        }
        return finalSize
    }

    companion object {

        val instance: CameraManager = Holder.holder

        const val TAG = "camera_manager"
    }
}
