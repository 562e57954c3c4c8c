/*
 * Wraps presenter calls as suspend CoroutineScope lambdas: each function captures its arguments
 * when called, and the presenter method runs only once the returned block is launched. The two
 * blocks that need a view read presenter.view inside the lambda. The other three pass no view.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import kotlinx.coroutines.CoroutineScope

/**
 * Blocks handed to launchUI by PolicyDetailPresenter; each runs the matching suspend task of this
 * package. The view is read when the block runs, not when it is built.
 */
internal fun loadPolicyDetailBlock(
    presenter: PolicyDetailPresenter,
    list: ArrayList<String>,
    trial: Boolean,
    recordType: String,
    configCodes: String,
    nums: ArrayList<PolicyListItem>
): suspend CoroutineScope.() -> Unit = {
    presenter.loadPolicyDetailCoroutine(list, trial, recordType, configCodes, nums)
}

/**
 * Unlike loadPolicyDetailBlock, this calls the Task variant, hands it the view explicitly and
 * takes no PolicyListItem list.
 */
internal fun loadMainPolicyDetailBlock(
    presenter: PolicyDetailPresenter,
    nums: ArrayList<String>,
    trial: Boolean,
    recordType: String,
    configCodes: String
): suspend CoroutineScope.() -> Unit = {
    presenter.loadMainPolicyDetailTask(nums, trial, recordType, configCodes, presenter.view)
}

internal fun sendSMSBlock(
    presenter: PolicyDetailPresenter,
    sessionId: String,
    request: SendSMSRequest
): suspend CoroutineScope.() -> Unit = {
    presenter.sendSmsCoroutine(sessionId, request)
}

internal fun verifySMSBlock(
    presenter: PolicyDetailPresenter,
    sessionId: String,
    request: VerifySMSRequest
): suspend CoroutineScope.() -> Unit = {
    presenter.verifySMSCoroutine(sessionId, request)
}

/**
 * Only the request is captured here; the view is fetched as the block runs.
 */
internal fun getVerifySessionBlock(
    presenter: PolicyDetailPresenter,
    request: LocalVerifySessionRequest
): suspend CoroutineScope.() -> Unit = {
    presenter.verifySessionTask(request, presenter.view)
}
