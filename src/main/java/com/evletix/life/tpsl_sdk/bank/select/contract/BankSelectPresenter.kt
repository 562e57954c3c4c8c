/*
 * Loads the bank list for the selection screen off the main thread and reports the outcome to its
 * view. getBankList shows a loading indicator and runs the blocking service call on a background
 * pool inside a UI coroutine tied to job. It then calls onGetBankSucc or onGetBankFail.
 */
package com.evletix.life.tpsl_sdk.bank.select.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.service.BankService
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class BankSelectPresenter(val context: Context) : BasePresenterImpl<IBankSelectView>(),
        IBankSelectPresenter {


    private val service: BankService = ServiceManager.instance.createService(BankService::class.java)

    override fun getBankList(){
        view.showLoading("处理中...")
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    service.getBankList(false, true).blockingFirst()
                }
                // Success needs both the flag and a non-null item list; otherwise the server
                // message is shown, or a local fallback string when that message is null.
                if (response.isSuccess && response.data?.dataItems != null) {
                    response.data?.dataItems?.let { view.onGetBankSucc(banks = it) }
                } else {
                    view.onGetBankFail((response.message ?: context.resources.getString(R.string.data_abnormal_tpsl)))
                }

            } catch (t: Throwable) {
                view.hideLoading()
                view.onGetBankFail(t.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }
}
