/*
 * Callbacks for the remote-signing flow, one Succ and one Fail per presenter request. Successes
 * carry typed response models, and every failure except queryDocProgressFail carries a message. It
 * does not extend BaseView.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.rtc.message.DocProgressMessageBody
import com.evletix.life.tpsl_sdk.service.model.DocItemResponse
import com.evletix.life.tpsl_sdk.service.model.QRCodeResponse
import com.evletix.life.tpsl_sdk.service.model.QRCodeStatusResponse
import com.evletix.life.tpsl_sdk.service.model.QueryMessageResponse
import com.evletix.life.tpsl_sdk.service.model.SignedResponse
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageResponse

interface IRemoteSignView {
    fun obtainDocumentSucc(response: DocItemResponse)

    fun obtainDocumentFail(message: String)

    /**
     * Takes no message, so no failure reason can be shown for a progress query.
     */
    fun queryDocProgressFail()

    /**
     * The generic QueryMessageResponse is typed to DocProgressMessageBody, the only message body
     * this contract uses.
     */
    fun queryDocProgressSucc(response: QueryMessageResponse<DocProgressMessageBody>)

    fun obtainQRCodeSucc(response: QRCodeResponse)

    fun obtainQRCodeFail(message: String)

    fun submitMessageSucc(response: SubmitMessageResponse)

    fun submitMessageFail(message: String)

    fun checkQRCodeStatusSucc(response: QRCodeStatusResponse)

    fun checkQRCodeStatusFail(message: String)

    fun obtainSignResultSucc(response: SignedResponse)

    fun obtainSignResultFail(message: String)
}
