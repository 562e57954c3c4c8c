/*
 * Fetches the policy list off the UI thread and reports the result to the attached view.
 * loadPolicyList starts a coroutine bound to the inherited job. That coroutine blocks a pool
 * thread until the service call emits its first response, then picks either loadSucc or one of
 * four loadFail categories. hideLoading runs in finally, whether the load succeeds, fails or is
 * cancelled.
 */
package com.evletix.life.tpsl_sdk.main.pending.contract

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

class PendingPresenter(val context: Context) : BasePresenterImpl<IPendingView>(), IPendingPresenter {

    private val service : PolicyListService = ServiceManager.instance.createService(PolicyListService::class.java)

    override fun loadPolicyList() {
        launchUI(job) {
            // Set only once a response arrives, so that request errors are kept apart from errors
            // thrown later by the view callbacks.
            var responded = false
            try {
                val response = withContextCommonPool {
                    val request = RequestUtils.createPolicyListRequest("0")
                    // blockingFirst waits for the first emission, and a stream error is rethrown
                    // here and caught below.
                    service.getPolicyList(request).blockingFirst()
                }
                responded = true

                // Failure order: token overdue first, then server busy, and any other case,
                // including a success with null data, becomes a query error.
                if (response.isSuccess && response.data != null) {
                    view.loadSucc(response.data)
                } else {
                    if (response.isTokenOverDue) {
                        view.loadFail(ListException.TOKEN_OVERDUE, context.resources.getString(R.string.re_login_tpsl))
                    } else if (response.isServerBusy){
                        view.loadFail(ListException.SERVER_BUSY, context.resources.getString(R.string.server_busy_tpsl))
                    } else {
                        view.loadFail(ListException.QUERY_ERROR, context.resources.getString(R.string.data_abnormal_list_tpsl))
                    }
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so that the coroutine stops without reporting a failure
                // to the view.
                if (e is CancellationException) throw e
                // Once a response has arrived, an exception can only come from the view callbacks,
                // so it is printed instead of starting a second callback.
                if (responded) e.printStackTrace() else view.loadFail(ListException.OTHER_EXCEPTION, handleException(e).message)
            } finally {
                view.hideLoading()
            }
        }
    }

}
