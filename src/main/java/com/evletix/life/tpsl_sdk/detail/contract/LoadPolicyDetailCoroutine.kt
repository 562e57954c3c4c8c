/*
 * Runs the two-step policy detail load through the blocking helpers. It maps each response's
 * status to a success or failure call on the view, and hides the loading indicator whether the
 * load succeeds, fails or throws.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

// Loads the policy details first, then their app config, and reports the outcome to the view.
suspend fun PolicyDetailPresenter.loadPolicyDetailCoroutine(list: ArrayList<String>, trial: Boolean, recordType: String, configCodes: String, nums: ArrayList<PolicyListItem>) {
    try {
        // Both blocking fetches run inside withContextCommonPool, so any exception they throw
        // lands in the catch below.
        val response = withContextCommonPool {
            loadPolicyDetailDetailResponse(list, trial)
        }

        // The config request is sent only after the detail call succeeds with data, so a failed
        // detail call never reaches the config service.
        if (response.isSuccess && response.data != null) {
            val response2 = withContextCommonPool {
                loadPolicyDetailConfigResponse(list, trial, recordType, configCodes)
            }
            if (response2.isSuccess && response2.data != null) {
                // Success needs both responses. For example, if the details succeed but the config
                // reports server busy, the view shows the busy message and loadPolicyDetailSucc is
                // never called.
                view.loadPolicyDetailSucc(response.data!!, nums, response2.data as ConfigResponse)
            } else if (response2.isServerBusy) {
                view.loadPolicyDetailFail(context.resources.getString(R.string.server_busy_tpsl))
            } else if (response2.isTokenOverDue) {
                view.loadPolicyDetailFail(context.resources.getString(R.string.re_login_tpsl))
            } else {
                // Status checks go in order: success, server busy, token overdue, then the
                // server's message, with a generic string used when that message is null.
                view.loadPolicyDetailFail(response2.message
                        ?: context.resources.getString(R.string.data_abnormal_tpsl))
            }
        } else if (response.isServerBusy) {
            view.loadPolicyDetailFail(context.resources.getString(R.string.server_busy_tpsl))
        } else if (response.isTokenOverDue) {
            view.loadPolicyDetailFail(context.resources.getString(R.string.re_login_tpsl))
        } else {
            view.loadPolicyDetailFail(response.message
                    ?: context.resources.getString(R.string.data_abnormal_tpsl))
        }
    } catch (e: Throwable) {
        view.loadPolicyDetailFail(handleException(e).message)
    } finally {
        view.hideLoading()
    }
}
