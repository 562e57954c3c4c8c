/*
 * Sends a re-record notification to the server and reports the result to an IBankRecordView. The
 * request is turned into a body by RequestUtils and sent through a RecordService from
 * ServiceManager. Each outcome ends in exactly one success or failure callback, between
 * showLoading and hideLoading.
 */
package com.evletix.life.tpsl_sdk.bank.record.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.UploadNotifyRequest
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class BankRecordPresenter(private val context: Context) : BasePresenterImpl<IBankRecordView>(),
        IBankRecordPresenter {

    private val recordService: RecordService = ServiceManager.instance.createService(RecordService::class.java)

    override fun reRecordNotify(request: UploadNotifyRequest) {

        view.showLoading("处理中...")

        launchUI(job) {
            try {
                val requestBody = RequestUtils.createRequest(request)
                // blockingFirst waits for the first response emitted, inside the
                // withContextCommonPool block.
                val response = withContextCommonPool { recordService.reRecordNotify(requestBody).blockingFirst() }

                // A success flag without data falls through to the failure checks below.
                if (response.isSuccess() && response.data != null) {
                    view.reRecordNotifySucc()
                } else if (response.isServerBusy()) {
                    view.reRecordNotifyFail(context.resources.getString(R.string.server_busy_tpsl))
                } else if (response.isTokenOverDue()) {
                    view.reRecordNotifyFail(context.resources.getString(R.string.re_login_tpsl))
                } else {
                    // Falls back to a local message when the server gives none.
                    view.reRecordNotifyFail(response.message
                                    ?: context.resources.getString(R.string.data_abnormal_tpsl))
                }
            } catch (e: Throwable) {
                view.reRecordNotifyFail(e.handleException().message)
            } finally {
                // Runs on success, failure and exceptions, so the loading indicator is always
                // dismissed.
                view.hideLoading()
            }
        }
    }
}
