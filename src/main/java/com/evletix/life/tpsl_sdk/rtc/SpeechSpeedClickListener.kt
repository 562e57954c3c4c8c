/*
 * Listener for one speech-speed option. It maps target's position in speechList to a SpeechSpeed,
 * marks only that entry selected, and sets isSelfSpeech from the result.
 */
package com.evletix.life.tpsl_sdk.rtc

import android.view.View
import android.view.ViewGroup
import com.evletix.life.tpsl_sdk.utils.SpeechSpeed

internal class SpeechSpeedClickListener(
    private val target: ViewGroup,
    private val activity: MeetingActivity,
    private val speechList: ArrayList<ViewGroup>
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Index 0 gives HIGH and 1 gives MEDIUM. Any other index, including -1 when target is not
        // in the list, gives SELF, and then no entry is marked selected.
        activity.speechSpeed = when (speechList.indexOf(target)) {
            0 -> SpeechSpeed.HIGH
            1 -> SpeechSpeed.MEDIUM
            else -> SpeechSpeed.SELF
        }

        speechList.forEach {
            it.isSelected = speechList.indexOf(it) == speechList.indexOf(target)
        }

        activity.isSelfSpeech = activity.speechSpeed == SpeechSpeed.SELF
    }
}
