/*
 * Handles the start-upload click by checking video.mp4 in the activity's directory in the
 * background, then, back on the UI thread, either opening the upload dialog or showing an error
 * message.
 */
package com.evletix.life.tpsl_sdk.upload

import android.view.View
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.VideoUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.evletix.life.tpsl_sdk.utils.withContextUI

/**
 * @property activity UploadActivity
 * @constructor
 */
internal class StartUploadClickListener(private val activity: UploadActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val mp4Path = activity.dirPath + "/video.mp4"
        launchCommonPool(activity.job) {
            // Both checks run under activity.job and must pass; the duration must be strictly
            // above 10000.
            val sizeLegal = FileUtils.checkFileLegal(mp4Path, 2097152L)
            val durationLegal = VideoUtils.getVideoDuration(mp4Path) > 10000L

            withContextUI {
                if (sizeLegal && durationLegal) {
                    activity.showUploadDialog()
                } else {
                    val msg = activity.resources.getString(R.string.video_abnormal_tpsl)
                    activity.showMessage(msg)
                }
            }
        }
    }

}
