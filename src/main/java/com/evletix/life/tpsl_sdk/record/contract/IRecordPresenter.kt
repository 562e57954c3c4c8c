/*
 * Declares the record-flow operations of a presenter bound to an IRecordView; IRecordView declares
 * matching success and failure callbacks for init, getRecordSteps, recordStartVerify,
 * trialFinishNotify and recordFinishNotify, while uploadLogFile has no counterpart there.
 */
package com.evletix.life.tpsl_sdk.record.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.RecordStartVerificationRequest
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest

import java.util.ArrayList

interface IRecordPresenter : BasePresenter<IRecordView> {
    fun init()
    fun init(longitude: String, latitude: String)
    fun getRecordSteps(numbers: ArrayList<String>)
    fun recordStartVerify(request: RecordStartVerificationRequest)
    fun uploadLogFile(filePath: String, policyList: ArrayList<String>)
    fun trialFinishNotify(request: TrialNotifyRequest)
    fun recordFinishNotify(request: RecordNotifyRequest)
}
