/*
 * Callbacks the upload presenter drives, with one success and one failure method for each
 * presenter operation. Every failure carries only a message string. Each success carries a
 * response or an identifier, except reRecordNotifySucc, which carries nothing.
 */
package com.evletix.life.tpsl_sdk.bank.upload.contract

import com.evletix.life.tpsl_sdk.bank.service.model.QueryPolicyResponse
import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.UploadInfoResponse

interface IBankUploadView : BaseView {

    /**
     * 查询保单信息成功
     */
    fun queryPolicySucc(respone: QueryPolicyResponse, applyOrPolicyCode: String)

    /**
     * 查询保单信息失败
     */
    fun queryPolicyFail(message: String)

    /**
     * 上传录像-录像已完成/完成质检
     */
    fun recordFinishNotifySucc(contNo: String)

    /**
     * 上传录像-录像已完成/完成质检 失败
     */
    fun recordFinishNotifyFail(message: String)

    /**
     * 上传录像 -上传录像 成功
     */
    fun uploadNotifySucc(uploadInfo: UploadInfoResponse)

    /**
     * 上传录像 -上传录像 失败
     */
    fun uploadNotifyFail(message: String)

    /**
     * 上传录像-重传通知接口 成功
     */
    fun reRecordNotifySucc()

    /**
     * 上传录像-重传通知接口失败
     */
    fun reRecordNotifyFail(message: String)



}
