/*
 * A RelativeLayout that inflates the success overlay layout into itself from both constructors, so
 * it works whether built in code or from XML attributes.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.evletix.life.tpsl_sdk.R

/**
 * 识别成功提示浮层：铺满父布局，由调用方展示一段时间后移除。
 */
class SpeechRecognitionSuccView : RelativeLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_speech_recognition_succ_tpsl, this, true)
    }
}
