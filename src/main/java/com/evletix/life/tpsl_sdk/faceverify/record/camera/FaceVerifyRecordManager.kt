/*
 * Shows a live camera preview on a TextureView and records it to a video file, using the legacy
 * Camera API and a MediaRecorder. Control starts at startPreview, which waits for the surface,
 * then opens the camera, sets focus and starts the preview. startRecord needs that preview
 * running, because it unlocks the open camera and hands it to the recorder. switchCamera and close
 * both stop the recorder and release the camera before anything reopens. All state sits in one
 * shared instance, so every caller drives the same camera.
 */
package com.evletix.life.tpsl_sdk.faceverify.record.camera

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.view.TextureView

class FaceVerifyRecordManager private constructor() {
    private var camera: Camera? = null
    private var mediaRecorder: MediaRecorder? = null
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Toggles only between 0 and 1 and starts at 1. It picks both the camera to open and the
     * CamcorderProfile, and the orientation check compares it with CAMERA_FACING_FRONT.
     */
    private var cameraId = 1

    fun startPreview(textureView: TextureView, onPreviewCallback: (Boolean) -> Unit) {
        // Nothing opens here. The preview starts only from onSurfaceTextureAvailable, so this must
        // be called before the surface exists.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                surfaceTexture = surface
                onSurfaceAvailable(onPreviewCallback)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
            }

            // Returning true lets the TextureView release the surface, but the camera stays open,
            // so callers must call close themselves.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
            }
        }
    }

    /**
     * Reuses the stored surfaceTexture, so switchCamera can restart the preview without a new
     * surface event. Any failure closes the camera and reports false.
     */
    private fun onSurfaceAvailable(onPreviewCallback: (Boolean) -> Unit) {
        if (surfaceTexture == null) {
            onPreviewCallback(false)
            return
        }
        try {
            open()
            camera?.setPreviewTexture(surfaceTexture)
            camera?.setDisplayOrientation(90)

            // 设置持续自动对焦
            val parameters = camera?.parameters
            if (parameters?.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            }
            camera?.setParameters(parameters)

            camera?.startPreview()
            onPreviewCallback(true)
        } catch (e: Exception) {
            e.printStackTrace()
            close()
            onPreviewCallback(false)
        }
    }

    /**
     * Opens a camera only when none is held, so a repeat call keeps the current one. The exception
     * is rethrown so the caller's catch reports failure.
     */
    private fun open() {
        try {
            if (camera == null) {
                camera = Camera.open(cameraId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    fun switchCamera(onSwitchCameraCallback: ((Boolean) -> Unit)? = null) {
        // The id is flipped before close, so the reopen below uses the other camera, for example
        // going from 1 to 0.
        cameraId = if (cameraId == 0) 1 else 0
        try {
            close()
            onSurfaceAvailable { onSwitchCameraCallback?.invoke(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startRecord(
        outputFilePath: String,
        onStartRecorderCallback: ((Boolean) -> Unit)? = null,
        onRecordErrorCallback: ((what: Int, extra: Int) -> Unit)? = null
    ) {
        if (mediaRecorder == null) {
            mediaRecorder = MediaRecorder()
        }
        try {
            // Unlocking lets MediaRecorder take over the camera. If no preview is open, camera is
            // null here.
            camera?.unlock()
            mediaRecorder?.apply {
                // reset clears settings left on a reused recorder. The setters follow the order
                // MediaRecorder requires: sources, then profile, then output.
                reset()
                setCamera(camera)
                setVideoSource(MediaRecorder.VideoSource.CAMERA)    // 视频源
                setAudioSource(MediaRecorder.AudioSource.DEFAULT)   // 音频源
                // camcorder profile
                setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P))
                setOutputFile(outputFilePath)   // 目标文件
                setOnErrorListener(object : MediaRecorder.OnErrorListener {
                    override fun onError(mr: MediaRecorder?, what: Int, extra: Int) {
                        onRecordErrorCallback?.invoke(what, extra)
                    }
                })
                // 视频旋转角度
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    setOrientationHint(270)
                } else {
                    setOrientationHint(90)
                }

                prepare()
                start()
                onStartRecorderCallback?.invoke(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The recorder is released and nulled, so the next startRecord builds a fresh one.
            stopRecord()
            onStartRecorderCallback?.invoke(false)
        }
    }

    /**
     * release runs even if stop throws, and the field is nulled in every case. A second call finds
     * null and does nothing.
     */
    fun stopRecord() {
        try {
            mediaRecorder?.apply {
                setOnErrorListener(null)
                setPreviewDisplay(null)
                try {
                    stop()
                } finally {
                    release()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            mediaRecorder = null
        }
    }

    /**
     * Stops the preview, then the recorder, then releases the camera. The field is cleared even on
     * error, so open will reopen it.
     */
    fun close() {
        try {
            camera?.stopPreview()
            stopRecord()
            camera?.setPreviewCallback(null)
            camera?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            camera = null
        }
    }

    /**
     * The nested object creates the single instance on first access to instance.
     */
    private object Holder {
        val holder = FaceVerifyRecordManager()
    }

    companion object {
        val instance: FaceVerifyRecordManager = Holder.holder
    }
}
