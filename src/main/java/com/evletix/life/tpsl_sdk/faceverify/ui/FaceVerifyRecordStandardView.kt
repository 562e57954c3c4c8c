/*
 * Shows the recording-standard page on a white background and reports a tap on its confirm button
 * to an OnRecordStandardActionListener. The listener can be set at any time after construction;
 * taps before it is set are dropped by the safe call.
 */
package com.evletix.life.tpsl_sdk.faceverify.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R

class FaceVerifyRecordStandardView : RelativeLayout {

    private var onRecordStandardActionListener: OnRecordStandardActionListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    fun setOnRecordStandardActionListener(listener: OnRecordStandardActionListener) {
        this.onRecordStandardActionListener = listener
    }

    private fun init() {

        // Attaching the layout to this view lets the findViewById below find the confirm button.
        LayoutInflater.from(context)
            .inflate(R.layout.layout_face_verify_record_standard_tpsl, this, true)

        setBackgroundColor(resources.getColor(android.R.color.white))

        //我知道了
        findViewById<TextView>(R.id.tv_confirm_tpsl).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                onRecordStandardActionListener?.onRecordStandardConfirm()
            }
        })
    }


    interface OnRecordStandardActionListener {
        //确认已阅读录制标准
        fun onRecordStandardConfirm()

    }

}
