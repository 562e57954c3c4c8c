/*
 * Loads the upload screen's video thumbnail: the bitmap is extracted off the UI thread from the
 * path held in the shared Ref, then set on the player's thumb image.
 */
package com.evletix.life.tpsl_sdk.upload

import cn.jzvd.JzvdStd
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.VideoUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import kotlin.jvm.internal.Ref

/**
 * @property activity UploadActivity
 * @property filePath Ref.ObjectRef<String>
 * @constructor
 */
internal class InitVideoPlayerCoroutine(
    private val activity: UploadActivity,
    private val filePath: Ref.ObjectRef<String>
) {

    /**
     * suspend: getVideoThumbnail
     */
    suspend fun loadThumbnail() {
        // filePath.element must be set before this call, or the !! throws.
        val thumbnail = withContextCommonPool { VideoUtils.getVideoThumbnail(filePath.element!!) }
        activity.findViewById<JzvdStd>(R.id.video_view_tpsl).thumbImageView.setImageBitmap(thumbnail)
    }

}
