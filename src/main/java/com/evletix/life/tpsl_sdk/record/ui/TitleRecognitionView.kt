/*
 * Inflates a recognition layout into this RelativeLayout, paints the camera background colour, and
 * resizes the rectangle child to a 6:1 box one quarter of the screen height tall. setHint only
 * replaces the hint text.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R

class TitleRecognitionView : RelativeLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_title_recognition_tpsl, this, true)
        setBackgroundColor(resources.getColor(R.color.default_camera_background_tpsl))
        // The size comes from the screen's pixel metrics at construction time, not from this
        // view's measured size. For example, a 1920px screen height gives a 480×2880 rectangle.
        val height = resources.displayMetrics.heightPixels
        val width = resources.displayMetrics.widthPixels
        // The child with this id must be a RelativeLayout in the inflated layout for the cast to
        // hold.
        val layoutParams = findViewById<RelativeLayout>(R.id.iv_id_rectangle_tpsl).layoutParams
        // Rectangle with a 6:1 aspect ratio, a quarter of the screen height tall
        layoutParams.height = height / 4
        layoutParams.width = layoutParams.height * 6
        findViewById<RelativeLayout>(R.id.iv_id_rectangle_tpsl).layoutParams = layoutParams
    }

    fun setHint(hint: String) {
        findViewById<TextView>(R.id.tv_id_hint_tpsl).text = hint
    }
}
