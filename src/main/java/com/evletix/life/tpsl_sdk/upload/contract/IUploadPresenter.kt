/*
 * Declares the upload screen's presenter operations: fetching a verify session, sending and
 * verifying an SMS code, creating a room, notifying an upload and notifying a re-record. Each
 * takes request models and reports back through the matching IUploadView success or failure
 * callback.
 */
package com.evletix.life.tpsl_sdk.upload.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.CreateRoomRequest
import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.UploadInfoRequest
import com.evletix.life.tpsl_sdk.service.model.UploadNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest

internal interface IUploadPresenter : BasePresenter<IUploadView> {
    fun getVerifySession(request: LocalVerifySessionRequest)
    /**
     * isResend defaults to false, so callers only pass it when they repeat a send.
     */
    fun sendSMS(sessionId: String, request: SendSMSRequest, isResend: Boolean = false)
    fun verifySMS(sessionId: String, request: VerifySMSRequest)
    fun createRoom(request: CreateRoomRequest)
    fun uploadNotify(request: UploadNotifyRequest, infoRequest: UploadInfoRequest, srcFilePath: String, zipFilePath: String)
    fun reRecordNotify(request: UploadNotifyRequest)
}
