/*
 * Contract for a presenter that notifies the server of a re-record upload; BankRecordPresenter
 * implements it.
 */
package com.evletix.life.tpsl_sdk.bank.record.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.UploadNotifyRequest

interface IBankRecordPresenter : BasePresenter<IBankRecordView> {

    /**
     * 重新录制回传
     * @param request
     */
    fun reRecordNotify(request: UploadNotifyRequest)


}
