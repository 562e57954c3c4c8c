/*
 * Runs a policy query for the view. It shows a loading indicator, then sends the wrapped request
 * inside a UI coroutine tied to the presenter's job, and passes the result or an error message to
 * the view. hideLoading sits in finally, so the indicator is cleared whether the call succeeds,
 * fails or throws.
 */
package com.evletix.life.tpsl_sdk.task.query

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.TaskService
import com.evletix.life.tpsl_sdk.service.model.QueryPolicyRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class TaskQueryPresenter(val context: Context): BasePresenterImpl<ITaskQueryView>(), ITaskQueryPresenter {

    private val service = ServiceManager.instance.createService(TaskService::class.java)

    override fun queryPolicy(request: QueryPolicyRequest) {
        view.showLoading("处理中...")

        launchUI(job) {
            try {
                // blockingFirst blocks its thread until the first emission, so it runs on the
                // common pool rather than the UI thread. A failing stream throws and ends up in
                // the catch.
                val response = withContextCommonPool {
                    service.queryPolicyForTask(RequestUtils.createRequest(request)).blockingFirst()
                }
                val result = response.data
                // A success flag with null data still counts as failure. The message then falls
                // back to the response's own text, or to the localized default when that is null.
                if (response.isSuccess && result != null) {
                    view.queryPolicySucc(result)
                } else {
                    view.queryPolicyFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                }
            } catch (t: Throwable) {
                // handleException turns any throwable into an object with a message for the view.
                view.queryPolicyFail(handleException(t).message)
            } finally {
                view.hideLoading()
            }
        }
    }

}
