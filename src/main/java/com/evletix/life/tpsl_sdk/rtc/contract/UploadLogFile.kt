/*
 * Uploads a log file as a multipart request. The request carries the app type and the policy codes
 * joined with "|". The server response is dropped, and failures are only printed and logged, so
 * the caller never learns the outcome.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import android.util.Log
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import java.util.ArrayList

suspend fun MeetingPresenter.uploadLogFile(policyList: ArrayList<String>, filePath: String) {
    try {
        val applyCode = StringUtils.policyNum2Str(policyList, "|")
        val body = RequestUtils.createFileMultipartRequest(
            mapOf("appType" to "android", "applyCodes" to applyCode),
            mapOf("logFile" to filePath)
        )
        // blockingFirst waits for the first emission, but its result is discarded.
        withContextCommonPool {
            service.uploadLogFile(body).blockingFirst()
        }
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
        Log.d("record_presenter", "response exception")
    }
}
