/*
 * Builds suspend blocks with a CoroutineScope receiver that capture a MeetingPresenter and the
 * request arguments. Invoking a block calls one presenter method with those arguments. Building a
 * block runs nothing, so each call happens only when some coroutine invokes the block. Three of
 * the blocks call a small wrapper object's run() instead of calling the presenter directly.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartRequest
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.ShareRoomRequest
import com.evletix.life.tpsl_sdk.service.model.SpeechContentRequest
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.UserLocationRequest
import kotlinx.coroutines.CoroutineScope

/**
 * The blocks MeetingPresenter hands to launchUI / launchCommonPool; each runs one request of the
 * presenter and reports the outcome to its view.
 */
internal fun initCoroutine(presenter: MeetingPresenter): suspend CoroutineScope.() -> Unit =
    { presenter.initWithServerTime() }

internal fun initLocationCoroutine(
    presenter: MeetingPresenter,
    userLocation: UserLocationRequest
): suspend CoroutineScope.() -> Unit = { presenter.initWithLocation(userLocation) }

/**
 * Goes through RecordFinishNotifyCoroutine rather than the presenter, so what it does is decided
 * by that class's run().
 */
internal fun recordFinishNotifyCoroutine(
    presenter: MeetingPresenter,
    request: RecordNotifyRequest
): suspend CoroutineScope.() -> Unit = { RecordFinishNotifyCoroutine(presenter, request).run() }

internal fun trialFinishNotifyCoroutine(
    presenter: MeetingPresenter,
    request: TrialNotifyRequest
): suspend CoroutineScope.() -> Unit = { presenter.requestTrialFinishNotify(request) }

/**
 * The block captures policyList by reference, so changes made to the list before the block runs
 * are seen by the call.
 */
internal fun uploadLogFileCoroutine(
    presenter: MeetingPresenter,
    policyList: ArrayList<String>,
    filePath: String
): suspend CoroutineScope.() -> Unit = { presenter.uploadLogFile(policyList, filePath) }

internal fun shareRoomCoroutine(
    presenter: MeetingPresenter,
    request: ShareRoomRequest
): suspend CoroutineScope.() -> Unit = { ShareRoomCoroutine(presenter, request).run() }

internal fun submitSpeechContentCoroutine(
    presenter: MeetingPresenter,
    request: SpeechContentRequest
): suspend CoroutineScope.() -> Unit = { presenter.requestSubmitSpeechContent(request) }

internal fun submitMessageCoroutine(
    presenter: MeetingPresenter,
    request: SubmitMessageRequest
): suspend CoroutineScope.() -> Unit = { presenter.submitMessage(request) }

/**
 * userId travels beside the request, not inside it, and is passed through unchanged.
 */
internal fun submitKickMessageCoroutine(
    presenter: MeetingPresenter,
    request: SubmitMessageRequest,
    userId: String
): suspend CoroutineScope.() -> Unit = { presenter.requestSubmitKickMessage(request, userId) }

/**
 * The wrapper is built inside the block, so each invocation of the block gets a new instance.
 */
internal fun submitCustomerSlideMessageCoroutine(
    presenter: MeetingPresenter,
    request: SubmitMessageRequest,
    userId: String
): suspend CoroutineScope.() -> Unit =
    { SubmitCustomerSlideMessageCoroutine(presenter, request, userId).run() }

internal fun verifyRecordStartCoroutine(
    presenter: MeetingPresenter,
    request: MeetingVerifyRecordStartRequest
): suspend CoroutineScope.() -> Unit = { presenter.requestVerifyRecordStart(request) }

/**
 * None of these blocks uses its CoroutineScope receiver, and roomId is passed on without any
 * check.
 */
internal fun verifyIdentityCheckCoroutine(
    presenter: MeetingPresenter,
    roomId: Int
): suspend CoroutineScope.() -> Unit = { presenter.requestVerifyIdentityCheck(roomId) }
