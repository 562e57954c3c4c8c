/*
 * Loads a check result for a contNo and reports it to the attached view. The service call runs
 * inside withContextCommonPool, and the branch on its response runs back in the launchUI block
 * tied to job. Every path, thrown errors included, ends in a success or failure callback on the
 * view.
 */
package com.evletix.life.tpsl_sdk.rectify.fragment.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.CheckResultService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class RectifyCheckResultPresenter( private val context : Context) : BasePresenterImpl<RectifyCheckResultContract.IRectifyCheckResultView>(), RectifyCheckResultContract.IRectifyCheckResultPresenter {

    /**
     * Created once per presenter and reused for every load.
     */
    private val service: CheckResultService = ServiceManager.instance.createService(CheckResultService::class.java)

    override fun loadCheckResult(contNo: String) {
        launchUI(job){
            try {
                val response = withContextCommonPool{
                    // blockingFirst blocks until the first emitted response and rethrows a stream
                    // error, so the wait stays inside withContextCommonPool.
                    service.loadCheckResult(RequestUtils.createCheckResultRequest(contNo)).blockingFirst()
                }
                when{
                    // A success with null data falls through to the later branches. For example,
                    // if it is neither busy nor overdue, it ends in the else message.
                    response.isSuccess && response.data != null -> view.loadCheckResultSucc(response.data!!)
                    // Order matters: a response flagged both busy and overdue gets the busy
                    // message.
                    response.isServerBusy -> view.loadCheckResultFail(context.resources.getString(R.string.server_busy_tpsl))
                    response.isTokenOverDue -> view.loadCheckResultFail(context.resources.getString(R.string.re_login_tpsl))
                    else -> view.loadCheckResultFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                }
            }catch (t : Throwable){
                // handleException turns any thrown error into a message for the view.
                view.loadCheckResultFail(handleException(t).message)
            }
        }
    }
}
