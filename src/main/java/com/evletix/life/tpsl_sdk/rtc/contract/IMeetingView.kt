/*
 * Receives the meeting presenter's results, usually as one Succ and one Fail method per request.
 * Success forms carry the returned model or string, and every failure carries a message string.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.IdentityVerificationItem
import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartResponse
import com.evletix.life.tpsl_sdk.service.model.RecordSteps
import com.evletix.life.tpsl_sdk.service.model.ShareRoomResponse
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageResponse
import com.evletix.life.tpsl_sdk.service.model.UserGeo

interface IMeetingView : BaseView {
    /**
     * 初次进入房间前的数据获取
     */
    fun initSucc(serverTime: String)

    /**
     * A second initSucc form that adds a UserGeo to the server time; initFail has only one form.
     */
    fun initSucc(serverTime: String, userGeo: UserGeo)

    fun initFail(message: String)

    fun getUserGeoSucc(geoList: ArrayList<UserGeo>)

    fun getUserGeoFail(message: String)

    /**
     * The result is nullable, so implementations must handle a null list as well as an empty one.
     */
    fun verifyIdentityCheckSucc(result: ArrayList<IdentityVerificationItem>?)

    fun verifyIdentityCheckFail(message: String)

    fun recordFinishNotifySucc(contNo: String)

    fun recordFinishNotifyFail(message: String)

    fun shareRoomSucc(response: ShareRoomResponse)

    fun shareRoomFail(message: String)

    /**
     * Takes no payload, so the call itself is the only signal of success.
     */
    fun submitSpeechContentSucc()

    fun submitSpeechContentFail(message: String)

    fun trialFinishNotifySucc()

    fun trialFinishNotifyFail(message: String)

    fun getRecordStepsSucc(response: RecordSteps)

    fun getRecordStepsFail(message: String)

    fun submitMessageSucc(response: SubmitMessageResponse)

    fun submitMessageFail(message: String)

    /**
     * The success form gets the userId back, but submitKickMessageFail carries only a message. The
     * caller must keep the userId to know whose kick failed.
     */
    fun submitKickMessageSucc(response: SubmitMessageResponse, userId: String)

    fun submitKickMessageFail(message: String)

    fun submitCustomerSlideMessageSucc(response: SubmitMessageResponse, userId: String)

    /**
     * Unlike the kick failure, this failure keeps the userId, so the view can tell which
     * customer's slide message failed.
     */
    fun submitCustomerSlideMessageFail(message: String, userId: String)

    fun verifyRecordStartSucc(response: MeetingVerifyRecordStartResponse)

    fun verifyRecordStartFail(message: String)
}
