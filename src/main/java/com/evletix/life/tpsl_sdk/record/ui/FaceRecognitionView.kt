/*
 * Inflates the face recognition layout into itself, paints the camera background colour and lets
 * callers change the hint label's text. Both constructors run the same setup, so each instance
 * inflates the layout exactly once.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R

class FaceRecognitionView: RelativeLayout {

    constructor(context: Context): super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_face_recognition_tpsl, this, true)
        setBackgroundColor(resources.getColor(R.color.default_camera_background_tpsl))
    }

    fun setHintText(hint: String) {
        // The label is looked up on every call instead of being cached, so this only works after
        // init has attached the inflated layout.
        val tvHint = findViewById<TextView>(R.id.tv_face_recognition_hint_tpsl)
        tvHint.text = hint
    }
}
