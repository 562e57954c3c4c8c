/*
 * Builds a recognition config with face padding and IoU threshold both set to 0.4, and initializes
 * recordingAI with it in the calling coroutine. The isInitialized check then runs in the UI
 * context after init returns.
 */
package com.evletix.life.tpsl_sdk.record

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.withContextUI
import com.evletix.tpaiface_doublerecording.TPDoubleRecordingConfig

//初始化双录 AI，回到主线程后根据初始化结果进入首页或提示数据异常
suspend fun RecordActivity.runInitAI() {

    val recognitionConfig = TPDoubleRecordingConfig()
    recognitionConfig.facePadding = 0.4
    recognitionConfig.iouThresh = 0.4
    recordingAI.init(recognitionConfig, this)
    withContextUI {
        if (recordingAI.isInitialized) {
            showNextStep(false)
            initFirstPage()
        } else {
            showMessage(resources.getString(R.string.data_abnormal_tpsl))
        }
    }
}
