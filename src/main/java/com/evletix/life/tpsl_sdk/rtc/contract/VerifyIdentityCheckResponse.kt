/*
 * Blocks the calling thread until the first identity-check result for roomId arrives, then returns
 * it.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

fun MeetingPresenter.verifyIdentityCheckResponse(roomId: Int) =
    meetingService.verifyIdentityCheck(roomId)
        .blockingFirst()
