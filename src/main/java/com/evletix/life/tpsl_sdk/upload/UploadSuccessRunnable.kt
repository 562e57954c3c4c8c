/*
 * Runs when an upload finishes: it hides the exit prompt, swaps the bottom bar and progress area
 * for the success layout, drops this contNo's task from UploadManager, then calls
 * activity.deleteFile.
 */
package com.evletix.life.tpsl_sdk.upload

import android.util.Log
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.upload.service.UploadManager
import com.evletix.life.tpsl_sdk.utils.launchCommonPool

/**
 * @property activity UploadActivity
 * @constructor
 */
internal class UploadSuccessRunnable(private val activity: UploadActivity) : Runnable {
    override fun run() {
        Log.d("upload_service", "uploadTask success")
        activity.hideExitConfirmDialog()
        activity.findViewById<LinearLayout>(R.id.ll_bottom_tpsl).showVisibility(false)
        activity.findViewById<RelativeLayout>(R.id.rl_progress_tpsl).showVisibility(false)
        activity.findViewById<LinearLayout>(R.id.ll_upload_success).showVisibility()
        UploadManager.instance.remove(activity.contNo)
        // The deletion runs off the UI thread, after the UI has been updated.
        launchCommonPool {
            activity.deleteFile()
        }
    }
}
