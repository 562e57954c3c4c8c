/*
 * Runs one screen recording at a time through a single shared manager. startRecording creates the
 * output folder, builds a muxer bound to a MediaProjection, starts it, and starts a daemon on the
 * same video file. The muxer's callback opens a log writer on a pooled thread the first time a
 * message arrives. That writer is guarded by this manager's monitor. stopRecording drops the
 * muxer, the projection and the daemon, so the next start builds new ones.
 */
package com.evletix.life.tpsl_sdk.rtc.record

import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.evletix.life.tpsl_sdk.record.model.VideoModel
import com.evletix.life.tpsl_sdk.record.thread.DaemonRunnable
import com.evletix.life.tpsl_sdk.record.thread.LogRunnable
import com.evletix.life.tpsl_sdk.record.thread.LogRunnableCallback
import com.evletix.life.tpsl_sdk.utils.ThreadPoolManager
import java.io.File

/**
 * Reached only through instance; the private constructor keeps other code from creating more.
 */
class MeetingRecordManager private constructor() {

    // 视频录制MuxerRunnable
    private var mediaMuxerRunnable: MeetingMuxerRunnable? = null
    private var daemonRunnable: DaemonRunnable? = null

    /**
     * Created on the first reported message and cleared one second after the muxer exits; only
     * touched inside blocks synchronized on this manager.
     */
    private var logRunnable: LogRunnable? = null

    /**
     * 录屏用的 MediaProjection
     */
    private var mediaProjection: MediaProjection? = null

    companion object {
        val instance: MeetingRecordManager = Holder.holder
    }

    object Holder {
        val holder = MeetingRecordManager()
    }

    /**
     * 开始录制
     */
    fun startRecording(
        handler: Handler,
        dirPath: String,
        videoModel: VideoModel,
        density: Int,
        mediaProjection: MediaProjection,
        logFilePath: String?,
        policyNums: ArrayList<String>,
    ) {

        // 初始化路径
        val mediaFilePath: File = File(dirPath)
        if (!mediaFilePath.exists()) {
            mediaFilePath.mkdirs()
        }

        // 视频文件路径
        val videoFile = "$dirPath/video.mp4"

        // 创建合成器对象
        if (mediaMuxerRunnable == null) {
            // Built only when absent, so a second start without a stop reuses the first muxer with
            // its original handler, file and projection.
            mediaMuxerRunnable = MeetingMuxerRunnable(
                handler,
                videoModel,
                videoFile,
                density,
                mediaProjection,
                object : LogRunnableCallback {
                    override fun onException(message: String?, isException: Boolean) {
                        // this@ is needed because plain this here is the callback object.
                        synchronized(this@MeetingRecordManager) {

                            // 创建文件操作对象
                            if (logRunnable == null) {
                                // With no log path nothing is logged; because synchronized is
                                // inline, the return leaves onException itself.
                                logRunnable = if (logFilePath != null) {
                                    LogRunnable(logFilePath, policyNums)
                                } else {
                                    return
                                }

                                ThreadPoolManager.getFixedThreadPool()
                                    .submit(logRunnable!!)
                            }

                            logRunnable?.addLog(message, isException)
                        }
                    }

                    override fun onVideoFileSize(size: Long?) {
                        synchronized(this@MeetingRecordManager) {
                            // Size reports are dropped until some message has created the log
                            // runnable.
                            if (logRunnable != null) {
                                logRunnable?.addLog("videoFile size: $size", false)
                            }
                        }
                    }

                    override fun onExit() {
                        // 延迟结束日志文件处理
                        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                            override fun run() {

                                synchronized(this@MeetingRecordManager) {
                                    // 停止文件操作
                                    logRunnable?.exit()


                                    //设置为null
                                    logRunnable = null
                                }
                            }

                        }, 1000)
                    }

                })
        }

        // Kept for stopRecording; a reused muxer may still hold an earlier projection.
        this.mediaProjection = mediaProjection

        mediaMuxerRunnable?.startMuxer()

        // 创建守护
        if (daemonRunnable == null) {
            daemonRunnable = DaemonRunnable(handler, videoFile)
        }
        // Non-null because it was just assigned if missing; startDaemon runs on every call.
        daemonRunnable!!.startDaemon()
    }

    /**
     * Does nothing before startRecording or after stopRecording, since the muxer is null then.
     */
    fun addMixedAudioData(data: ByteArray) {
        this.mediaMuxerRunnable?.addMixedAudioData(data)
    }

    /**
     * 停止录制
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun stopRecording() {

        // With no muxer nothing is stopped, not even the projection or the daemon.
        mediaMuxerRunnable ?: return
        mediaMuxerRunnable?.stopMuxer()

        // Clearing the fields lets the next startRecording construct a new muxer and daemon.
        mediaMuxerRunnable = null
        mediaProjection?.stop()
        mediaProjection = null

        daemonRunnable?.exit()
        daemonRunnable = null
    }
}
