/*
 * Fetches the policy list in a coroutine and turns the response into exactly one view callback per
 * request. The request runs on a pool context, and the result is handled back in launchUI. A
 * successful response with data goes to loadSucc. Token expiry, a busy server or any other failure
 * goes to loadFail with a ListException code and a localized message. The loading dialog is hidden
 * in every case.
 */
package com.evletix.life.tpsl_sdk.main.finished.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.PolicyListService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.ListException
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import java.util.concurrent.CancellationException

class FinishedPresenter(val context: Context) : BasePresenterImpl<IFinishedView>(), IFinishedPresenter {
    val service: PolicyListService =
        ServiceManager.instance.createService(PolicyListService::class.java)

    override fun loadPolicyList() {
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    // blockingFirst waits on the pool thread for the first emission, and any error
                    // it throws lands in the catch below.
                    service.getPolicyList(RequestUtils.createPolicyListRequest("2", includingLocalFinished = true)).blockingFirst()
                }

                // A success with null data falls through the token and busy checks and ends as
                // QUERY_ERROR.
                if (response.isSuccess && response.data != null) {
                    view.loadSucc(response.data)
                } else if (response.isTokenOverDue) {
                    val errorMsg = (context.resources.getString(R.string.re_login_tpsl))
                    view.loadFail(ListException.TOKEN_OVERDUE, errorMsg)
                } else if (response.isServerBusy) {
                    val errorMsg = (context.resources.getString(R.string.server_busy_tpsl))
                    view.loadFail(ListException.SERVER_BUSY, errorMsg)
                }
                else {
                    val errorMsg =
                        (context.resources.getString(R.string.data_abnormal_list_tpsl))
                    view.loadFail(ListException.QUERY_ERROR, errorMsg)
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so a cancelled job ends without reporting an error, and
                // the finally block still runs.
                if (e is CancellationException) throw e
                view.loadFail(ListException.OTHER_EXCEPTION, e.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }
}
