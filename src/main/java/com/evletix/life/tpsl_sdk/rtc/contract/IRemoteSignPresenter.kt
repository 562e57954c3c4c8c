/*
 * Contract for the remote-signing presenter. It does not extend BasePresenter; an IRemoteSignView
 * is bound through attach instead.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.service.model.QueryMessageRequest
import com.evletix.life.tpsl_sdk.service.model.SignRequest
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest

interface IRemoteSignPresenter {
    fun attach(view: IRemoteSignView)

    /**
     * All eight arguments are plain strings, so the compiler cannot catch arguments passed in the
     * wrong order. Pass them exactly in the declared order.
     */
    fun obtainDocument(
        docCategory: String,
        docNum: String,
        orgCode: String,
        agentCode: String,
        agentType: String,
        recordType: String,
        busiNums: String,
        recordingNo: String
    )

    fun queryDocProgress(
        request: QueryMessageRequest
    )

    fun obtainQRCode(request: SignRequest)

    fun submitMessage(
        request: SubmitMessageRequest
    )

    /**
     * Takes only the qrcodeId string, not a request model like obtainQRCode.
     */
    fun checkQRCodeStatus(qrcodeId: String)

    fun obtainSignResult(docSignId: String)

    fun cancelPolling4QRCode()

    fun cancelPolling4Sign()

    fun cancelAll()
}
