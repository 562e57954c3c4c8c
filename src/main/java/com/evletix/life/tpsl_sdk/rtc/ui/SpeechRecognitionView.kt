/*
 * Inflates the speech recognition layout into itself when constructed, then exposes setters for
 * the hint and result text and starts or stops the frame animation on the image's background.
 */
package com.evletix.life.tpsl_sdk.rtc.ui

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R

import kotlinx.android.synthetic.main.layout_speech_recognition_tpsl.view.*

class SpeechRecognitionView : RelativeLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    // Runs after the superclass constructor for either constructor, so the child views exist
    // before any setter is called.
    init {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_speech_recognition_tpsl, this, true)
        setBackgroundColor(resources.getColor(R.color.recog_camera_background_tpsl))
    }

    fun setSpeechHint(message : String){
        tv_speech_text_tpsl.text = message
    }

    fun setRecognitionResult(result: String){
        tv_speech_recog_result_tpsl.text = result
    }

    fun clearRecognitionResult(){
        tv_speech_recog_result_tpsl.text = ""
    }

    // The cast throws ClassCastException unless the layout gives this image view an
    // AnimationDrawable background; stopAnim depends on the same cast.
    fun startAnim() {
        (iv_recog_anim_tpsl.background as AnimationDrawable).start()
    }

    fun stopAnim() {
        (iv_recog_anim_tpsl.background as AnimationDrawable).stop()
    }

}
