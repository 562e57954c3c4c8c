/*
 * Runs a two-step lookup. The first request resolves the application or policy code and bank code
 * to a busiNum, and the second fetches the inspection result for that busiNum. Each blocking call
 * is wrapped in withContextCommonPool inside a launchUI block tied to job. Loading is shown before
 * the work starts and hidden in finally. The view receives exactly one success or failure
 * callback.
 */
package com.evletix.life.tpsl_sdk.bank.inspect.contract

import android.content.Context
import android.text.TextUtils

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.service.BankService
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class BankInspectQueryPresenter(val context: Context) : BasePresenterImpl<IBankInspectQueryView>(), IBankInspectQueryPresenter {
    val bankService: BankService = ServiceManager.instance.createService(BankService::class.java)
    override fun queryPolicyInspectResult(applyOrPolicyCode: String, bankCode: String) {
        // Shown before the coroutine starts. The finally block below always pairs it with
        // hideLoading.
        view.showLoading("处理中...")
        launchUI(job) {
            try {
                val resp1 = withContextCommonPool {
                    // blockingFirst waits for the first emission. A failed request throws, and the
                    // catch below handles it.
                    bankService.queryPolicy(applyOrPolicyCode, bankCode).blockingFirst()
                }

                // The second request needs a non-empty busiNum, so missing data or an empty
                // busiNum is treated as a failure of the first step.
                if (resp1.isSuccess && resp1.data != null && !TextUtils.isEmpty(resp1.data.busiNum)) {
                    val resp2 = withContextCommonPool {
                        bankService.queryPolicyInspectResult(RequestUtils.createQueryPolicyInspectResultRequest(resp1.data.busiNum)).blockingFirst()
                    }
                    if (resp2.isSuccess && resp2.data != null) {
                        view.queryPolicyInspectResultSucc(resp2.data)
                    } else {
                        // The server's message is used when present. The generic resource string
                        // is used only when it is null.
                        val msg = resp2.message
                                ?: context.resources.getString(R.string.data_abnormal_tpsl)
                        view.queryPolicyInspectResultFail(msg)
                    }
                } else {
                    val msg = resp1.message
                            ?: context.resources.getString(R.string.data_abnormal_tpsl)
                    view.queryPolicyInspectResultFail(msg)
                }
            } catch (throwable: Throwable) {
                // Any throwable from either step is converted here, so the view still gets a
                // failure message.
                val exception = handleException(throwable)
                view.queryPolicyInspectResultFail(exception.message)
            } finally {
                view.hideLoading()
            }
        }
    }

}
