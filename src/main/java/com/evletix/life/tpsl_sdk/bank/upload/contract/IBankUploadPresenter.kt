/*
 * Operations the bank upload presenter offers: policy lookup, record-finished notice, upload
 * notice and re-record notice. Every method returns Unit, so each outcome comes back through the
 * matching success or failure callback on IBankUploadView.
 */
package com.evletix.life.tpsl_sdk.bank.upload.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.UploadInfoRequest
import com.evletix.life.tpsl_sdk.service.model.UploadNotifyRequest

interface IBankUploadPresenter : BasePresenter<IBankUploadView> {

    /**
     * 查询保单信息
     */
    fun queryPolicy(applyOrPolicyCode: String, bankCode: String)

    /**
     * 录像已完成/完成质检通知接口
     */
    fun recordFinishNotify(request: RecordNotifyRequest)

    /**
     * 上传通知接口
     */
    fun uploadNotify(
        request: UploadNotifyRequest, infoRequest: UploadInfoRequest,
        srcFilePath: String, zipFilePath: String
    )

    /**
     * 重传通知接口
     */
    fun reRecordNotify(request: UploadNotifyRequest)
}
