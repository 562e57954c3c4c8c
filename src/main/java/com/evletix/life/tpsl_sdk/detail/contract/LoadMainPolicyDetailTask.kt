/*
 * Fetches a policy's detail and then its business-label configuration, running each blocking
 * service call on a common pool via withContextCommonPool and reporting the outcome to the view.
 * The configuration request is sent only after the detail request succeeded with data, so success
 * always delivers both payloads together. A failure at either stage is reported through
 * loadMainPolicyDetailFail. Its message is chosen from server-busy, re-login, the server's own
 * message or a generic data-abnormal text.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

import okhttp3.RequestBody

// Loads the policy detail, then its configuration; loading is always hidden afterwards.
internal suspend fun PolicyDetailPresenter.loadMainPolicyDetailTask(nums: ArrayList<String>, trial: Boolean, recordType: String, configCodes: String, view: IPolicyDetailView) {
    try {
        val response = withContextCommonPool {
            val body: RequestBody = RequestUtils.createPolicyDetailRequest(nums, trial)
            // blockingFirst waits on the pool thread for the first emission, and an error in the
            // stream is thrown from here into the catch below.
            service.getPolicyDetail(body).blockingFirst()
        }
        // A success flag with null data is treated as a failure and falls through to the message
        // branches.
        if (response.isSuccess && response.data != null) {
            val responseBusinessLabel = withContextCommonPool {
                configService.getConfigByPolicy(
                    StringUtils.policyNum2Str(nums),
                    recordType,
                    Configs.agentInfo.agentCode,
                    Configs.agentInfo.agentType,
                    "APP_CONFIG",
                    configCodes, trial).blockingFirst()
            }
            if (responseBusinessLabel.isSuccess && responseBusinessLabel.data != null){
                view.loadMainPolicyDetailSucc(response.data, responseBusinessLabel.data)
            } else if(responseBusinessLabel.isServerBusy){
                view.loadMainPolicyDetailFail(context.resources.getString(R.string.server_busy_tpsl))
            }else if(responseBusinessLabel.isTokenOverDue){
                view.loadMainPolicyDetailFail(context.resources.getString(R.string.re_login_tpsl))
            }else{
                view.loadMainPolicyDetailFail(
                    responseBusinessLabel.message?: context.resources.getString(R.string.data_abnormal_tpsl)
                )
            }
        }else if(response.isServerBusy){
            // Server-busy is tested before token-overdue, so a response with both flags shows the
            // server-busy text.
            view.loadMainPolicyDetailFail(context.resources.getString(R.string.server_busy_tpsl))
        }else if(response.isTokenOverDue){
            view.loadMainPolicyDetailFail(context.resources.getString(R.string.re_login_tpsl))
        }else{
            view.loadMainPolicyDetailFail(
                response.message?: context.resources.getString(R.string.data_abnormal_tpsl)
            )
        }
    } catch (e:Throwable){
        view.loadMainPolicyDetailFail(handleException(e).message)
    } finally {
        // Runs after success, any failure branch or a thrown error.
        view.hideLoading()
    }
}
