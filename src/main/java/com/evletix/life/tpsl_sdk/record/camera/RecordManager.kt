/*
 * Runs one legacy Camera preview on a TextureView and drives a recording pipeline, shared through
 * the singleton `instance`. `autoPreview` stores the settings and installs a surface listener.
 * When the surface becomes available, `onSurfaceCreated` runs on a pool thread: it opens the
 * camera, picks a preview size, configures NV21 frames with one reusable callback buffer and
 * starts the preview. Each frame is then exposed through `getImageData`. `startRecording` lazily
 * builds a `MediaMuxerRunnable` and a `DaemonRunnable` for `dirPath/video.mp4`; their log
 * callbacks create and clear a `LogRunnable` while holding the RecordManager lock. `autoPreview`
 * must run before surface creation or recording, because `videoModel`, `dirPath` and `policyNums`
 * are lateinit.
 */
package com.evletix.life.tpsl_sdk.record.camera

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView

import androidx.annotation.RequiresApi

import com.evletix.life.tpsl_sdk.record.model.VideoModel
import com.evletix.life.tpsl_sdk.record.thread.DaemonRunnable
import com.evletix.life.tpsl_sdk.record.thread.LogRunnable
import com.evletix.life.tpsl_sdk.record.thread.LogRunnableCallback
import com.evletix.life.tpsl_sdk.record.thread.MediaMuxerRunnable
import com.evletix.life.tpsl_sdk.utils.ThreadPoolManager
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.evletix.life.tpsl_sdk.utils.withContextUI

import java.io.File

import kotlin.math.abs

class RecordManager private constructor() {

    /**
     * Starts at 1, and `switchCamera` flips it between 0 and 1; it is passed straight to
     * `Camera.open`.
     */
    private var cameraId: Int = 1
    val cameraID
        get() = cameraId

    internal var surfaceTexture: SurfaceTexture? = null
    private lateinit var videoModel: VideoModel
    private var density: Int = 0
    private lateinit var dirPath: String
    /**
     * This is lateinit, so reading it through `getImageData` before the first preview frame throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var imageData: ByteArray
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    val imageWidth
        get() = previewWidth
    val imageHeight
        get() = previewHeight

    // 用于挑选预览尺寸的屏幕宽高比
    private var screenRatio: Float = 0f

    internal lateinit var policyNums: ArrayList<String>
    internal var logFilePath: String? = null
    internal var logRunnable: LogRunnable? = null

    fun autoPreview(
        view: TextureView,
        videoModel: VideoModel,
        dirPath: String,
        logFilePath: String?,
        policyNums: ArrayList<String>,
        density: Int,
        screenRatio: Float,
        surfaceAvailableCallback: (width: Int, height: Int) -> Unit
    ) {
        this.logFilePath = logFilePath
        this.policyNums = policyNums
        this.videoModel = videoModel
        this.dirPath = dirPath
        this.density = density
        this.screenRatio = screenRatio
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture?,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
            }

            // Returning true lets the TextureView release the SurfaceTexture; the camera is not
            // stopped or released here.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                return true
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture?,
                width: Int,
                height: Int
            ) {
                surfaceTexture = surface
                // Camera setup runs off the main thread; the callback gets the chosen preview size
                // only after onSurfaceCreated has set it, and only when a camera is open.
                launchCommonPool {
                    onSurfaceCreated(surface)
                    // `camera` is null here if `open` failed, or if `onSurfaceCreated` hit an
                    // exception and called `close`; in that case the size callback never fires.
                    if (camera != null) {
                        withContextUI {
                            surfaceAvailableCallback.invoke(previewWidth, previewHeight)
                        }
                    }
                }
            }

        }
    }

    private var camera: Camera? = null
    /**
     * Any open failure is only printed, and `camera` stays null, so later `camera?.` calls do
     * nothing.
     */
    private fun open() {
        try {
            if (camera == null) {
                camera = Camera.open(cameraId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopPreview() {
        try {
            if (camera != null) {
                camera?.stopPreview()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun close() {
        try {
            stopPreview()
            stopRecording()
            camera?.setPreviewCallback(null)
            camera?.release()
            camera = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the caller's thread and reopens on the stored `surfaceTexture`;
     * `previewWidth`/`previewHeight` are recomputed, but the `autoPreview` size callback is not
     * invoked again.
     */
    fun switchCamera() {
        cameraId = if (cameraId == 0) {
            1
        } else {
            0
        }
        try {
            camera?.stopPreview()
            camera?.release()
            camera = null
            onSurfaceCreated(surfaceTexture)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getOutputFileName(): String {
        val file = File(dirPath)
        if (!file.exists()) {
            file.mkdirs()
        }
        // The name is fixed, so every new muxer writes to the same `video.mp4` path.
        return "$dirPath/video.mp4"
     }

    private var muxerRunnable: MediaMuxerRunnable? = null

    private var projection: MediaProjection? = null
    private var daemonRunnable: DaemonRunnable? = null
    /**
     * The muxer and daemon are created only when absent, so the `projection` argument takes effect
     * only on the first call after a stop; `startMuxer` and `startDaemon` run on every call.
     */
    fun startRecording(mainHandler: Handler, projection: MediaProjection? = null) {
        if (muxerRunnable == null) {
            muxerRunnable = MediaMuxerRunnable(
                videoModel,
                getOutputFileName(),
                density,
                projection,
                object :
                    LogRunnableCallback {
                    override fun onException(message: String?, isException: Boolean) {
                        // Locks on RecordManager because these callbacks and the delayed `onExit`
                        // runnable touch `logRunnable` from different threads.
                        synchronized(this@RecordManager) {
                            // A log runnable is created lazily, and only when a log path was
                            // given; with a null path every message is dropped.
                            if (logRunnable == null && logFilePath != null) {
                                logRunnable = LogRunnable(
                                    logFilePath!!,
                                    policyNums
                                )
                                ThreadPoolManager.getFixedThreadPool().submit(logRunnable!!)
                            }
                            logRunnable?.addLog(message, isException)
                        }
                    }

                    override fun onVideoFileSize(size: Long?) {
                        synchronized(this@RecordManager) {
                            // The file size is logged only if an earlier `onException` already
                            // created the log runnable.
                            if (logRunnable != null) {
                                logRunnable?.addLog("videoFile size: $size", false)
                            }
                        }
                    }

                    override fun onExit() {
                        // The log runnable is exited and cleared 1000 ms later on the main looper;
                        // messages arriving in that window still reach the old runnable.
                        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                            override fun run() {
                                synchronized(this@RecordManager) {
                                    logRunnable?.exit()
                                    logRunnable = null
                                }
                            }
                        }, 1000L)
                    }
                },
                mainHandler
            )
            this.projection = projection
        }
        muxerRunnable?.startMuxer()
        if (daemonRunnable == null) {
            daemonRunnable = DaemonRunnable(mainHandler, getOutputFileName())
        }
        daemonRunnable!!.startDaemon()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun stopRecording() {
        // Returns when no muxer exists, so `close` can call this while not recording without
        // touching the projection or daemon.
        muxerRunnable ?: return
        muxerRunnable?.stopMuxer()
        muxerRunnable = null
        // Stops only the projection saved when the muxer was created.
        projection?.stop()
        projection = null
        daemonRunnable?.exit()
        daemonRunnable = null
    }

    fun startSpeechRecognition(isLast: Boolean) {
        muxerRunnable?.startSpeechRecognition(isLast)
    }

    fun stopSpeechRecognition() {
        muxerRunnable?.stopSpeechRecognition()
    }

    fun setAudioAmplify(amplify: Boolean) {
        muxerRunnable?.setAudioAmplify(amplify)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun onSurfaceCreated(surfaceTexture: SurfaceTexture?) {
        try {
            open()
            camera?.setPreviewTexture(surfaceTexture)
            val bestPreview = getBestPreviewSize(videoModel.width, videoModel.height)!!
            previewWidth = bestPreview.width
            previewHeight = bestPreview.height
            Log.d(RECORD_MANAGER_TAG, "previewWidth = $previewWidth, previewHeight = $previewHeight")
            val parameters: Camera.Parameters? = camera?.parameters
            // 设置预览尺寸和格式
            parameters?.setPreviewSize(previewWidth, previewHeight)
            // NV21 uses 12 bits per pixel, so the buffer below is w*h*12/8 bytes; for example,
            // 1280x720 gives 1,382,400 bytes.
            parameters?.previewFormat = ImageFormat.NV21
            val supportedFocusModes = parameters?.supportedFocusModes
            if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            }
            camera?.parameters = parameters
            /**
             * 开启预览
             */
            // 设置缓冲区队列，多个缓冲区可以提高处理速度。
            // 将回调缓冲区入队，以便它可以填充下一个帧。
            camera?.addCallbackBuffer(ByteArray(previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8))
            cameraPreviewCallback = CameraPreviewCallback()
            camera?.setPreviewCallbackWithBuffer(cameraPreviewCallback)
            camera?.startPreview()
        } catch (e: Exception) {
            e.printStackTrace()
            close()
        }
    }

    private var cameraPreviewCallback: CameraPreviewCallback? = null
    inner class CameraPreviewCallback : Camera.PreviewCallback {
        override fun onPreviewFrame(data: ByteArray, camera: Camera?) {
            // Keeps a reference to the same array that is re-queued on the next line, so the
            // camera overwrites its contents with later frames; readers get live data, not a
            // snapshot.
            imageData = data
            camera?.addCallbackBuffer(data)
        }
    }

    /**
     * Works in three stages: keep sizes with height >= target, keep those whose width/height ratio
     * is closest to `screenRatio` (ties kept), then take the smallest height excess. Example:
     * target 720, ratio 1.777, sizes 1920x1080, 1280x720 and 640x480. The first stage leaves
     * 1920x1080 and 1280x720, both tie on ratio, and the excesses of 360 and 0 select 1280x720.
     * When no size is tall enough, it falls back to `originFilter`.
     */
    private fun getBestPreviewSize(width: Int, height: Int): Camera.Size? {
        val sizes = camera?.parameters?.supportedPreviewSizes!!
        // 先筛选高度不小于目标高度的尺寸
        val screenSupportedPreviewSizes = sizes.filter {
            it.height >= height
        }
        if (screenSupportedPreviewSizes.isEmpty()) {
            // 直接返回与height最匹配的尺寸
            return originFilter(height)
        }
        // 再筛选宽高比最接近屏幕比例的尺寸
        var bestScale = Float.MAX_VALUE
        val tmpList = mutableListOf<Camera.Size?>()
        screenSupportedPreviewSizes.forEach {
            val currentWidth = it.width
            val currentHeight = it.height
            // The ratio is width over height, so `screenRatio` is compared in that same
            // orientation.
            val currentScale = (currentWidth.toFloat() / currentHeight) - screenRatio
            if (abs(currentScale) < bestScale) {
                bestScale = abs(currentScale)
                tmpList.clear()
                tmpList.add(it)
            } else if (abs(currentScale) == bestScale) {
                // 比例 存在一样的时候，全留下来
                tmpList.add(it)
            }
        }
        if (tmpList.isEmpty()) {
            // 直接返回与height最匹配的尺寸
            return originFilter(height)
        }
        // 从比例最接近的尺寸中选出最接近目标高度的尺寸
        var tmpSize: Camera.Size? = null
        var nearly = Int.MAX_VALUE
        tmpList.forEach {
            // Excesses are never negative after the height filter; `<=` makes the later list entry
            // win an equal excess.
            if ((it?.height!! - height) <= nearly) {
                nearly = it.height - height
                tmpSize = it
            }
        }
        return tmpSize
    }

    /**
     * Picks the supported size with the smallest absolute height gap, regardless of ratio; `<=`
     * makes the later entry win ties. Example: target 1000 with heights 720 and 1080 gives gaps
     * 280 and 80, so 1080 is chosen.
     */
    private fun originFilter(height: Int): Camera.Size? {
        val sizes = camera?.parameters?.supportedPreviewSizes!!
        var tmpSize: Camera.Size? = null
        var nearly = Int.MAX_VALUE
        sizes.forEach {
            val temp = it.height
            val gap = abs(temp - height)
            if (gap <= nearly) {
                nearly = gap
                tmpSize = it
            }
        }
        return tmpSize
    }

    companion object {
        /**
         * Builds the single RecordManager when the companion initializes; `instance` always
         * returns that same object.
         */
        private val Holder = object {
            val holder = RecordManager()
        }
        const val RECORD_MANAGER_TAG = "record_manager"
        val instance: RecordManager = Holder.holder
    }

    /**
     * Returns the live preview buffer described above, and throws if no frame has arrived yet.
     */
    fun getImageData() = imageData
}
