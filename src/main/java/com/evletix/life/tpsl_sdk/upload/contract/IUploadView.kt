/*
 * Callbacks the upload presenter uses to report results to the view, with one success and one
 * failure method for each presenter operation. Failures carry only a message string, while
 * successes carry the server response where the view needs one.
 */
package com.evletix.life.tpsl_sdk.upload.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.CreateRoomResponse
import com.evletix.life.tpsl_sdk.service.model.LocalVerifyResponse
import com.evletix.life.tpsl_sdk.service.model.UploadInfoResponse
import com.evletix.life.tpsl_sdk.service.model.VerifySMSResponse

internal interface IUploadView : BaseView {
    fun getVerifySessionSucc(response: LocalVerifyResponse)
    fun getVerifySessionFail(message: String)

    /**
     * Send and re-record successes carry no payload.
     */
    fun sendSMSSucc()
    fun sendSMSFail(message: String)

    fun verifySMSSucc(response: VerifySMSResponse)
    fun verifySMSFail(message: String)

    fun createRoomSucc(response: CreateRoomResponse)
    fun createRoomFail(message: String)

    fun uploadNotifySucc(uploadInfo: UploadInfoResponse)
    fun uploadNotifyFail(message: String)

    fun reRecordNotifySucc()
    fun reRecordNotifyFail(message: String)
}
