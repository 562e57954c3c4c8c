/*
 * Handles the result of a meeting-creation action. A zero code stops here; any other code enters
 * activity.roomId and reports the outcome through the activity.
 */
package com.evletix.life.tpsl_sdk.rtc

import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingCallback

internal class CreateMeetingCallback(
    private val activity: MeetingActivity
) :
    TRTCMeetingCallback.ActionCallback {
    override fun onCallback(code: Int, msg: String?) {
        if (code == 0) return
        with(activity.trtcMeeting) {
            // If trtcMeeting is null, nothing is entered. A failed enter shows its message and
            // then finishes the activity.
            this?.enterMeeting(
                activity.roomId,
                TRTCMeetingCallback.ActionCallback { code, message ->
                    if (code == 0) {
                        activity.showMessage("进入房间成功")
                    } else {
                        activity.showMessage(message)
                        activity.finish()
                    }
                })
        }
    }
}
