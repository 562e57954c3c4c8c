/*
 * Builds a policy detail request from the policy numbers and the trial flag, then blocks for the
 * service's first response.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.utils.RequestUtils

fun PolicyDetailPresenter.loadPolicyDetailDetailResponse(list: ArrayList<String>, trial: Boolean) =
        service.getPolicyDetail(RequestUtils.createPolicyDetailRequest(list, trial)).blockingFirst()
