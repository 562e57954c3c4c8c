/*
 * Reads one frame and the duration of a local video file with MediaMetadataRetriever, releasing
 * the retriever in each case.
 */
package com.evletix.life.tpsl_sdk.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

object VideoUtils {
    fun getVideoThumbnail(filePath: String?): Bitmap? {
        var bitmap: Bitmap? = null
        if (filePath == null) return null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(filePath)
            // The time is in microseconds, so 500 * 1000 is 0.5 s, and the nearest sync frame is
            // returned.
            bitmap = retriever.getFrameAtTime(500 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: java.lang.Exception) {
        } finally {
            retriever.release()
        }
        return bitmap
    }

    fun getVideoDuration(filePath: String): Long {
        val retriever = MediaMetadataRetriever()
        // Stays -1 when the file cannot be read or reports no duration, because exceptions are
        // swallowed.
        var duration: Long = -1
        try {
            retriever.setDataSource(filePath)
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                .toLong()
        } catch (e: java.lang.Exception) {
        } finally {
            retriever.release()
        }
        return duration
    }
}
