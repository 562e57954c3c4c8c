/*
 * Serializes the share request and calls meetingService.shareRoom, blocking until the first
 * emitted response. ShareRoomCoroutine runs this call in the common pool.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.service.model.ShareRoomRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils

internal class ShareRoomResponseCall(
    private val presenter: MeetingPresenter,
    private val request: ShareRoomRequest
) {

    fun invoke() =
        presenter.meetingService.shareRoom(RequestUtils.createRequest(request)).blockingFirst()

}
