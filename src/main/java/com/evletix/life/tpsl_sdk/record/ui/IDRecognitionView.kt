/*
 * Inflates a layout into this RelativeLayout, fills it with the camera background colour and sizes
 * its rectangle image from the screen height alone: half the height tall and 0.8 of it wide, so a
 * 2000px-high display gives 1000 by 1600. setHint writes into the layout's hint TextView, which
 * exists only after init has inflated the layout, as both constructors do.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R

/**
 * 证件识别的View
 *
 */
class IDRecognitionView: RelativeLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    /**
     * 一些View初始化操作
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_id_recognition_tpsl, this, true)
        this.setBackgroundColor(resources.getColor(R.color.default_camera_background_tpsl))
        var metrics: DisplayMetrics = resources.displayMetrics
        var mDisplayHeight: Int = metrics.heightPixels
        // The ImageView's existing params object is changed and then reassigned, so the view picks
        // up the new size on its next layout pass.
        var layoutParams: ViewGroup.LayoutParams = findViewById<ImageView>(R.id.iv_id_rectangle_tpsl).layoutParams
        layoutParams.height = (mDisplayHeight / 2)
        layoutParams.width = (mDisplayHeight * 0.8).toInt()
        findViewById<ImageView>(R.id.iv_id_rectangle_tpsl).setLayoutParams(layoutParams)
        Log.d("idRecognitionView", "width = " + layoutParams.width + ", height = " + layoutParams.height)
    }

    private var rect: Rect? = null

    fun setHint(hint: String) {
        findViewById<TextView>(R.id.tv_id_hint_tpsl).setText(hint)
    }
}
