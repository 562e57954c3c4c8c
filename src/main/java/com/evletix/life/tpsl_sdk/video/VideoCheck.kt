/*
 * Checks run from cheapest to costliest and stop at the first failure. They go in order: file
 * size, then a MediaExtractor pass for tracks and duration, then frame grabs with
 * MediaMetadataRetriever that feed the shared tpdr_ai face detector. That detector is initialised
 * here when it is not yet initialised. Step times are seconds and are converted to microseconds
 * for both the duration test and the frame positions.
 */
package com.evletix.life.tpsl_sdk.video

import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Log
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.tpaiface_doublerecording.TPDoubleRecordingConfig
import com.evletix.tpaiface_doublerecording.tpdr_ai
import java.io.File
import java.io.FileOutputStream

/**
 * 录制视频检查（在子线程调用）：
 * 1. 视频文件存在且可解析，包含视频轨和音频轨；
 * 2. 视频时长不短于各环节的结束时间（环节时间为距录制开始的秒数）；
 * 3. 每个非单证环节（docSignNeed 为空）取环节中间时刻的画面，人脸数不少于 faceNum。
 * 取出的画面暂存于 helperDir，检查结束后删除。
 */
object VideoCheck {

    private const val TAG = "video_check"

    fun check(videoPath: String, previewResults: ArrayList<PreviewResult>, faceNum: Int, helperDir: String): VideoCheckResult {
        val videoFile = File(videoPath)
        if (!videoFile.exists() || videoFile.length() == 0L) {
            return VideoCheckResult.FILE_NOT_FOUND
        }

        // 轨道与时长
        var hasVideo = false
        var hasAudio = false
        var durationUs = 0L
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(videoPath)
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/")) hasVideo = true
                if (mime.startsWith("audio/")) hasAudio = true
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    // The duration is the longest track duration in microseconds. Tracks without
                    // KEY_DURATION are ignored, so if no track has one the duration stays 0.
                    durationUs = maxOf(durationUs, format.getLong(MediaFormat.KEY_DURATION))
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "extractor failed: $e")
            return VideoCheckResult.FILE_INVALID
        } finally {
            // This runs on every path, including the FILE_INVALID return from the catch.
            extractor.release()
        }
        if (!hasVideo) return VideoCheckResult.NO_VIDEO_TRACK
        if (!hasAudio) return VideoCheckResult.NO_AUDIO_TRACK

        // A step's timeStamp also counts, and an empty list gives 0, which any duration passes.
        // E.g. steps ending at 30 s and 95 s need at least 95,000,000 µs.
        val lastEndSeconds = previewResults.maxOfOrNull { maxOf(it.stepEndTime, it.timeStamp) } ?: 0
        if (durationUs < lastEndSeconds * 1_000_000L) {
            return VideoCheckResult.DURATION_TOO_SHORT
        }

        // 人脸检查
        val faceSteps = previewResults.filter { it.docSignNeed == null && it.stepEndTime > it.timeStamp }
        // Only steps with no docSignNeed and an end after their start were kept. A faceNum of 0 or
        // less, or no such step, skips face detection.
        if (faceNum <= 0 || faceSteps.isEmpty()) {
            return VideoCheckResult.SUCC
        }
        val recordingAI = tpdr_ai.getInstance()
        // The detector is shared, and it is configured only when not yet initialised, so the
        // settings of an earlier init stay.
        if (!recordingAI.isInitialized) {
            val config = TPDoubleRecordingConfig()
            config.facePadding = 0.4
            config.iouThresh = 0.4
            recordingAI.init(config, null)
        }
        val dir = File(helperDir)
        dir.mkdirs()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            for (step in faceSteps) {
                // Scaling comes before halving, e.g. a step from 10 s to 25 s gives 35 × 1,000,000
                // / 2 = 17,500,000 µs.
                val middleUs = (step.timeStamp + step.stepEndTime) * 1_000_000L / 2
                // OPTION_CLOSEST_SYNC takes the nearest key frame, which can lie away from the
                // midpoint, and a null frame fails the check.
                val frame = retriever.getFrameAtTime(middleUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: return VideoCheckResult.FRAME_DECODE_FAIL
                // Files are named by stepID and the midpoint in ms. A failed save is only logged
                // and does not stop the check.
                saveFrame(frame, File(dir, "${step.stepID}_${middleUs / 1000}.jpg"))
                val result = recordingAI.detectMultiFace(frame)
                // A null object list counts as zero faces.
                val faces = result.`object`?.size ?: 0
                Log.d(TAG, "step ${step.stepID}: $faces face(s) at ${middleUs / 1000} ms")
                if (faces < faceNum) {
                    return VideoCheckResult.FACE_NOT_ENOUGH
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "frame check failed: $e")
            return VideoCheckResult.FRAME_DECODE_FAIL
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The folder's direct entries are deleted on every outcome of this stage, including
            // the early returns.
            dir.listFiles()?.forEach { it.delete() }
        }
        return VideoCheckResult.SUCC
    }

    private fun saveFrame(frame: Bitmap, file: File) {
        try {
            // The frame is saved as a JPEG at quality 80, and use closes the stream even if
            // compress throws.
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        } catch (e: Exception) {
            Log.d(TAG, "save frame failed: $e")
        }
    }
}
