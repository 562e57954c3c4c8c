/*
 * Runs the two-step lookup behind the rectify query screen. It first fetches the policy by apply
 * or policy number and bank code, then fetches its inspection result using the busiNum from the
 * first response. Both calls go through BankService and block for their first emission inside
 * withContextCommonPool, within a coroutine started by launchUI on the presenter's job. The view
 * receives either a success carrying the inspection data or a failure message, and the loading
 * indicator shown at the start is hidden in every case.
 */
package com.evletix.life.tpsl_sdk.bank.rectify.contract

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

class BankRectifyQueryPresenter(
        private val context: Context
) : BasePresenterImpl<IBankRectifyQueryView>(), IBankRectifyQueryPresenter {

    /**
     * Created once per presenter from ServiceManager and reused for both requests.
     */
    private val bankService: BankService = ServiceManager.instance.createService(BankService::class.java)

    /**
     * 查询保单，再查询其质检结果
     */
    override fun queryPolicyInspectResult(applyOrPolicyCode: String, bankCode: String) {
        view.showLoading("处理中...")
        launchUI(job) {
            try {
                val queryPolicyesponse = withContextCommonPool {
                    // 查询保单
                    bankService.queryPolicy(applyOrPolicyCode, bankCode).blockingFirst()
                }
                // The second request needs busiNum, so a failed response, null data or an empty
                // busiNum all end as a failure without making that request.
                if (queryPolicyesponse.isSuccess && queryPolicyesponse.data != null && !TextUtils.isEmpty(queryPolicyesponse.data.busiNum)) {
                    val qpirResponse = withContextCommonPool {
                        // 网络请求
                        bankService.queryPolicyInspectResult(RequestUtils.createQueryPolicyInspectResultRequest(queryPolicyesponse.data.busiNum)).blockingFirst()
                    }
                    if (qpirResponse.isSuccess && qpirResponse.data != null) {
                        // The product name comes from the policy response and is copied onto the
                        // inspection data before the data is handed to the view.
                        qpirResponse.data.productName = queryPolicyesponse.data.productName
                        view.queryPolicyInspectResultSucc(qpirResponse.data, applyOrPolicyCode)
                    } else {
                        // Uses the server's message when it is non-null, and otherwise the generic
                        // data_abnormal_tpsl string resource.
                        view.queryPolicyInspectResultFail(
                                qpirResponse.message
                                        ?: context.resources.getString(R.string.data_abnormal_tpsl)
                        )
                    }
                } else {
                    view.queryPolicyInspectResultFail(
                            queryPolicyesponse.message ?: context.resources.getString(R.string.data_abnormal_tpsl)
                    )
                }
            } catch (t: Throwable) {
                // An exception thrown by either request, including one rethrown by blockingFirst,
                // is turned into a user-facing message by handleException.
                view.queryPolicyInspectResultFail(handleException(t).message)
            } finally {
                // Runs after success, failure or exception, so the showLoading call at the start
                // is always matched.
                view.hideLoading()
            }
        }
    }

}
