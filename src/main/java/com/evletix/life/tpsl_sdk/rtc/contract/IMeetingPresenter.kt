/*
 * Contract for the meeting screen's presenter, typed to IMeetingView through BasePresenter.
 * IMeetingView declares a Succ and Fail callback for most of these requests. uploadLogFile,
 * submitFinishMessage and submitSpeechRecogMessage have no matching callback there.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartRequest
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.ShareRoomRequest
import com.evletix.life.tpsl_sdk.service.model.SpeechContentRequest
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.UserLocationRequest

interface IMeetingPresenter :
    BasePresenter<IMeetingView> {
    /**
     * 处理逻辑前先获取服务器时间
     */
    fun init()

    /**
     * 携带用户位置信息初始化
     */
    fun init(userLocation: UserLocationRequest)

    /**
     * 获取用户地理位置
     */
    fun getUserGeo(roomId: Int, userId: String? = null)

    /**
     * 识别校验
     */
    fun verifyIdentityCheck(roomId: Int)

    /**
     * The success callback returns only a contNo string, not a response object.
     */
    fun recordFinishNotify(request: RecordNotifyRequest)

    fun shareRoom(request: ShareRoomRequest)

    fun submitSpeechContent(request: SpeechContentRequest)

    // 日志上报
    fun uploadLogFile(filePath: String, policyList: ArrayList<String>)

    fun trialFinishNotify(request: TrialNotifyRequest)

    /**
     * The list of numbers yields a single RecordSteps in getRecordStepsSucc.
     */
    fun getRecordSteps(numbers: ArrayList<String>)

    fun submitMessage(request: SubmitMessageRequest, showLoading: Boolean)

    // 发送信息：客户踢出
    fun submitKickMessage(request: SubmitMessageRequest, userId: String)

    /**
     * The userId comes back in both submitCustomerSlideMessageSucc and
     * submitCustomerSlideMessageFail, unlike the kick request, whose failure drops it.
     */
    fun submitCustomerSlideMessage(request: SubmitMessageRequest, userId: String)

    fun submitFinishMessage(request: SubmitMessageRequest)

    // 语音转文字
    fun submitSpeechRecogMessage(request: SubmitMessageRequest)

    /**
     * Paired with verifyRecordStartSucc, which receives a MeetingVerifyRecordStartResponse, and
     * with verifyRecordStartFail.
     */
    fun verifyRecordStart(request: MeetingVerifyRecordStartRequest)
}
