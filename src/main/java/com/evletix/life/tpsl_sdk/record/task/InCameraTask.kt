/*
 * Takes one frame from mediaData, decodes it into a bitmap, runs multi-face detection through
 * recordingAI, and passes the face count to listener. stop does nothing.
 */
package com.evletix.life.tpsl_sdk.record.task

import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import com.evletix.tpaiface_doublerecording.tpdr_ai

/**
 * listener 回调检测到的人脸数量，未检测到时为 0
 */
internal class InCameraTask(
    private val owner: LifecycleOwner,
    private val mediaData : IMediaData,
    private val recordingAI: tpdr_ai,
    private val isFrontCamera: Boolean,
    private val listener: (Int) -> Unit
) : AITask(owner) {

    override fun start() {

        // The buffer reference and the frame size are captured when start is called, before the
        // coroutine body runs.
        val rgba = mediaData.getImageData()
        val width = mediaData.getImageWidth()
        val height = mediaData.getImageHeight()

        launchUI {

            val resultList = withContextCommonPool {

                val rgbaBitmap = BitmapUtils.decode2Bitmap(rgba, width, height)
                recordingAI.detectMultiFace(rgbaBitmap)
            }

            if (resultList.`object` != null) {
                listener.invoke(resultList.`object`.size)
            } else {
                listener.invoke(0)
            }
        }
    }

    override fun stop() {

    }

}
