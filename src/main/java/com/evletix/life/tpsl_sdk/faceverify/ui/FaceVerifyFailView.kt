/*
 * Shows the face verification failure screen. It inflates its own layout on a white background,
 * puts the result text in the selected state, and forwards taps on the retry and SMS buttons to
 * one OnFaceVerifyFailActionListener. The host has to call setOnFaceVerifyListener to receive
 * those taps; until then the listener is null and the safe calls drop every click. setSMSAvailable
 * can be called at any time after construction, because init has already inflated the layout it
 * searches.
 */
package com.evletix.life.tpsl_sdk.faceverify.ui

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.showVisibility

class FaceVerifyFailView : RelativeLayout {

    /**
     * Both click handlers share this field, and only one listener is held, so a later
     * setOnFaceVerifyListener call replaces the earlier listener.
     */
    private var onFaceVerifyFailActionListener: OnFaceVerifyFailActionListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    private fun init() {
        // Passing attachToRoot as true makes this view the parent of the inflated layout, so the
        // findViewById calls below search inside it.
        LayoutInflater.from(context)
            .inflate(R.layout.layout_face_verify_fail_tpsl, this, true)

        setBackgroundColor(resources.getColor(android.R.color.white))

        val tvResult: TextView = findViewById(R.id.tv_face_verify_result_tpsl)
        // The guide and waiting views set this same id to false, so only this screen puts the
        // result text in the selected state that a state-list resource can react to.
        tvResult.setSelected(true)

        //重试
        findViewById<TextView>(R.id.tv_start_face_verify_tpsl).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                onFaceVerifyFailActionListener?.onRetryListener()
            }

        })
        //短信
        findViewById<TextView>(R.id.tv_send_sms_tpsl).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                onFaceVerifyFailActionListener?.onSendSmsListener()
            }

        })
    }

    fun setSMSAvailable(available: Boolean) {
        val tvSmsVerify = findViewById<TextView>(R.id.tv_send_sms_tpsl)
        // Passes the flag to showVisibility on the SMS button only; the retry button is not
        // affected.
        tvSmsVerify.showVisibility(available)
    }

    private fun initSpannableString() {
        val source = "你还可以跳过验证"
        val spannableString = SpannableString(source)

        //设置文字语言颜色
        val foregroundColorSpan = ForegroundColorSpan(Color.parseColor("#3A96FF"))
        spannableString.setSpan(foregroundColorSpan, 4, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        //设置文字点击
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val tvSkip = widget as TextView
                tvSkip.setHighlightColor(resources.getColor(android.R.color.transparent))

                onFaceVerifyFailActionListener?.onSkipListener()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        spannableString.setSpan(clickableSpan, 4, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    fun setOnFaceVerifyListener(listener: OnFaceVerifyFailActionListener) {
        this.onFaceVerifyFailActionListener = listener
    }


    interface OnFaceVerifyFailActionListener {
        //跳过验证
        fun onSkipListener()

        //重新验证
        fun onRetryListener()

        //发送短信验证
        fun onSendSmsListener()
    }
}
