/*
 * Fetches the policy list through PolicyListService and reports the result to the view.
 * loadTrialPolicy shows a loading indicator and launches on the UI scope tied to job. It runs the
 * request inside withContextCommonPool, then maps the response to either the list or a failure
 * message. Any exception is also turned into a failure message, and the loading indicator is
 * always hidden at the end.
 */
package com.evletix.life.tpsl_sdk.trial.contract

import android.content.Context
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.PolicyListService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class TrialPresenter(val context: Context):BasePresenterImpl<ITrialView>(), ITrialPresenter {

    private val service = ServiceManager.instance.createService(PolicyListService::class.java)

    override fun loadTrialPolicy() {
        view.showLoading("加载中...")
        launchUI(job) {
            try {
                val request =
                    RequestUtils.createTrialListRequest()
                val response = withContextCommonPool {
                    // blockingFirst waits for the first emission, which is why it runs inside
                    // withContextCommonPool and not directly in the launchUI block.
                    service.getTrialPolicyList(request).blockingFirst()
                }
                when {
                    // A successful response with null data falls through to the final message
                    // branch. The server-busy check runs before the token-expiry check.
                    response.isSuccess() && response.data != null -> {
                        view.loadTrialPolicySucc(response.data)
                    }
                    response.isServerBusy() -> {
                        view.loadTrialPolicyFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    response.isTokenOverDue() -> {
                        view.loadTrialPolicyFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    else -> {
                        // Uses the server's message when there is one, and otherwise a generic
                        // data-error string.
                        view.loadTrialPolicyFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                // Thrown errors, including ones from the request, pass through handleException to
                // get a message for the view.
                val error = e.handleException()
                view.loadTrialPolicyFail(error.message)
            } finally {
                // Runs on success, failure and exception alike, which balances the showLoading
                // call made before launch.
                view.hideLoading()
            }
        }
    }
}
