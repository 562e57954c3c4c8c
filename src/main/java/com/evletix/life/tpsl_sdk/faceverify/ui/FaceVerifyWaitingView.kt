/*
 * Shows a static waiting page: it inflates its layout on a white background and clears the
 * selected state of the result text, as the guide view does and unlike the fail view. It has no
 * listener and no public methods.
 */
package com.evletix.life.tpsl_sdk.faceverify.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R

/**
 * 人脸核身等待页面
 * **/
class FaceVerifyWaitingView : RelativeLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_face_verify_waiting_tpsl, this, true)

        setBackgroundColor(resources.getColor(android.R.color.white))

        val tvResult: TextView = findViewById(R.id.tv_face_verify_result_tpsl)
        tvResult.setSelected(false)
    }
}
