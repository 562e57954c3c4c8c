/*
 * Click handler for one speech-speed option. It maps the clicked view's position in speechList to
 * a speed string, marks only that option as selected, and sets isSelfSpeech when the speed is
 * "-1".
 */
package com.evletix.life.tpsl_sdk.record

import android.view.View
import android.view.ViewGroup

class SpeechSpeedClickListener(
    private val clickedView: ViewGroup,
    private val activity: RecordActivity,
    private val speechList: ArrayList<ViewGroup>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.speechSpeed =
            when (speechList.indexOf(clickedView)) {
                // Index 0 gives "85" and index 1 gives "70". Any other index gives "-1", including
                // -1 when clickedView is not in the list.
                0 -> "85"
                1 -> "70"
                else -> "-1"
            }
        speechList.forEach {
            it.isSelected = speechList.indexOf(it) == speechList.indexOf(clickedView)
        }
        activity.isSelfSpeech = activity.speechSpeed == "-1"
    }
}
