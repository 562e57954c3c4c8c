/*
 * Declares paired success and failure callbacks for the record screen: each ...Succ method carries
 * result data such as server time or a RecordSteps object, and each ...Fail method carries only a
 * message string.
 */
package com.evletix.life.tpsl_sdk.record.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.GeoInfoResponse
import com.evletix.life.tpsl_sdk.service.model.RecordStartVerificationResponse
import com.evletix.life.tpsl_sdk.service.model.RecordSteps

interface IRecordView : BaseView{

    /**
     * The two initSucc overloads differ only in whether geographic data accompanies the server
     * time, in parallel with the two init overloads of IRecordPresenter.
     */
    fun initSucc(serverTime: String, geoInfoResponse: GeoInfoResponse)
    fun initSucc(serverTime: String)
    fun initFail(message: String)
    fun getRecordStepsSucc(response: RecordSteps)
    fun getRecordStepsFail(message: String)

    fun recordStartVerifySucc(response: RecordStartVerificationResponse)
    fun recordStartVerifyFail(message: String)

    fun trialFinishNotifySucc()
    fun trialFinishNotifyFail(message: String)

    /**
     * Success here delivers a contNo string, unlike trialFinishNotifySucc, which carries no data.
     */
    fun recordFinishNotifySucc(contNo: String)
    fun recordFinishNotifyFail(message: String)
}
