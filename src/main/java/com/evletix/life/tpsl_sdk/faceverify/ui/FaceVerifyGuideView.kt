/*
 * Shows the guide screen that comes before face verification. It inflates its layout, clears the
 * selected state of the result text, and after the first layout re-centres the guide text block
 * horizontally on the screen. Taps on the start and browse-standard buttons go to one
 * OnFaceVerifyGuideActionListener, set through setOnFaceVerifyGuideActionListener; before that
 * call the safe calls do nothing.
 */
package com.evletix.life.tpsl_sdk.faceverify.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class FaceVerifyGuideView : RelativeLayout {

    private var onFaceVerifyGuideActionListener: OnFaceVerifyGuideActionListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    private fun init() {

        LayoutInflater.from(context).inflate(R.layout.layout_face_verify_guide_tpsl, this, true)

        val tvResult: TextView = findViewById(R.id.tv_face_verify_result_tpsl)
        tvResult.setSelected(false)

        // Posted so the code runs after layout. At this point in init the block's width is still
        // 0, which would make each margin half the screen width.
        post(object :Runnable{
            override fun run() {
                val dm = context.resources.displayMetrics
                val widthPixel = dm.widthPixels
                val llGuideText: LinearLayout = findViewById(R.id.ll_guide_text_tpsl)
                // Centres the block against the full screen width, not this view's width. For
                // example, a 1080 px screen and an 800 px block give 140 px on each side.
                val marginHorizontal = (widthPixel - llGuideText.width) / 2
                val margin = DisplayUtils.dip2px(context, 20F)
                // The cast requires the block's parent in the layout to be a LinearLayout; with
                // any other parent type it throws ClassCastException.
                val llParams = llGuideText.layoutParams as LinearLayout.LayoutParams
                llParams.setMargins(marginHorizontal, margin, marginHorizontal, 0)
                // Reassigning layoutParams requests a new layout, so the new margins take effect.
                llGuideText.layoutParams = llParams
            }
        })


        //开始人脸认证
        findViewById<TextView>(R.id.tv_start_face_verify_tpsl).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                onFaceVerifyGuideActionListener?.onStartFaceVerify()
            }

        })
        //浏览录制标准
        findViewById<TextView>(R.id.tv_browse_record_standard_tpsl).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                onFaceVerifyGuideActionListener?.onBrowseRecordStandard()
            }

        })
    }

    fun setOnFaceVerifyGuideActionListener(listener: OnFaceVerifyGuideActionListener){
        this.onFaceVerifyGuideActionListener = listener
    }


    interface OnFaceVerifyGuideActionListener{
        //开始人脸认证
        fun onStartFaceVerify()

        //浏览人脸录制标准
        fun onBrowseRecordStandard()
    }
}
