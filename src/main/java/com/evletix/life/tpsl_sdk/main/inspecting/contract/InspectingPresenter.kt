/*
 * Fetches the policy list and reports the outcome to the view. The request runs inside
 * withContextCommonPool and blocks on the first emission, and the result is handled in a coroutine
 * tied to job. A successful response with data goes to loadSucc. Otherwise the response is checked
 * for server busy, then token overdue, and anything else counts as a query error; each case sends
 * a ListException code and a string resource to loadFail. Thrown errors other than cancellation
 * become OTHER_EXCEPTION.
 */
package com.evletix.life.tpsl_sdk.main.inspecting.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.PolicyListService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.utils.ListException
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import java.util.concurrent.CancellationException

import java.util.ArrayList

class InspectingPresenter(val context: Context) : BasePresenterImpl<IInspectingView>(),
    IInspectingPresenter {


    /**
     * Created once per presenter and reused for every load.
     */
    private val service: PolicyListService = ServiceManager.instance
        .createService(PolicyListService::class.java)

    override fun loadPolicyList() {

        launchUI(job) {
            try {
                val response =
                    withContextCommonPool {
                        service.getPolicyList(
                            RequestUtils.createPolicyListRequest(
                                "1"
                            )
                        ).blockingFirst()
                    }
                // A successful response with null data falls through to the error branches.
                if (response.isSuccess && response.data != null) {
                    view.loadSucc(response.data as ArrayList<PolicyListItem>)
                } else {
                    if (response.isServerBusy) {
                        view.loadFail(
                            ListException.SERVER_BUSY,
                            context.resources.getString(R.string.server_busy_tpsl)
                        )
                    } else if (response.isTokenOverDue) {
                        view.loadFail(
                            ListException.TOKEN_OVERDUE,
                            context.resources.getString(R.string.re_login_tpsl)
                        )
                    } else {
                        view.loadFail(
                            ListException.QUERY_ERROR,
                            context.resources.getString(R.string.data_abnormal_list_tpsl)
                        )
                    }
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so that cancelling the job is not reported to the view
                // as a failure.
                if (e is CancellationException) throw e
                view.loadFail(
                    ListException.OTHER_EXCEPTION,
                    handleException(e).message
                )
            } finally {
                // Runs on every path, including pull-refresh loads that never called showLoading.
                view.hideLoading()
            }
        }
    }
}
