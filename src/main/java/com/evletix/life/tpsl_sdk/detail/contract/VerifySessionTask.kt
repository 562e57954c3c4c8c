/*
 * Builds the request body from a LocalVerifySessionRequest, awaits the verify-session call on a
 * common pool, and maps the response to the view's success or failure callback.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

// Fetches the verify session off the main thread and reports the result; loading is always hidden afterwards.
internal suspend fun PolicyDetailPresenter.verifySessionTask(request: LocalVerifySessionRequest, view: IPolicyDetailView){
    try {
        val response = withContextCommonPool {
            recordService.getVerifySession(RequestUtils.createRequest(request)).blockingFirst()
        }
        if(response.isSuccess && response.data!=null){
            view.getVerifySessionSucc(response.data)
        }else if(response.isTokenOverDue){
            view.getVerifySessionFail(context.resources.getString(R.string.re_login_tpsl))
        }else if(response.isServerBusy){
            view.getVerifySessionFail(context.resources.getString(R.string.server_busy_tpsl))
        }else{
            // The server's message is used when present, otherwise the generic data-abnormal text.
            view.getVerifySessionFail(response.message?: context.resources.getString(R.string.data_abnormal_tpsl)
            )
        }
    }catch (e:Throwable){
        // Errors thrown by blockingFirst land here and are turned into a message by
        // handleException.
        view.getVerifySessionFail(handleException(e).message)
    }finally {
        view.hideLoading()
    }
}
