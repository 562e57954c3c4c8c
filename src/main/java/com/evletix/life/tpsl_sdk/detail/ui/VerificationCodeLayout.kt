/*
 * Builds a six-character code input that reads typed characters through an EditText and mirrors
 * them into six TextViews, one character per box. The characters live in verificationCodes:
 * afterTextChanged appends to it, the DEL key listener pops from it, and showVerificationCode
 * redraws every box after each change. When the list reaches six entries, the listener from
 * setOnVerifyListener receives the joined code. onVerifyFail marks all boxes selected, and clear
 * empties both the boxes and the list.
 */
package com.evletix.life.tpsl_sdk.detail.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.toEntireString
import com.evletix.life.tpsl_sdk.utils.SoftInputUtils

/**
 * 验证码输入框，[EditText] -> [6个 [TextView]]
 */
class VerificationCodeLayout : RelativeLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    /**
     * This may stay null, in which case reaching six characters triggers no callback.
     */
    private var onVerificationListener: OnVerificationListener? = null
    fun setOnVerifyListener(listener: OnVerificationListener) {
        this.onVerificationListener = listener
    }

    interface OnVerificationListener {
        fun onVerify(code: String)
    }

    /**
     * Holds at most six characters, since afterTextChanged stops appending at six.
     */
    private lateinit var verificationCodes: ArrayList<Char>
    private lateinit var textViews: ArrayList<TextView>

    /**
     * 打开软键盘
     */
    fun showSoftInput() {
        // The focus request and the keyboard call run on the view's message queue 200 ms after
        // this call, not immediately.
        postDelayed({
            findViewById<EditText>(R.id.et_verification_code_tpsl).requestFocus()
            SoftInputUtils.showSoftInput(context, findViewById(R.id.et_verification_code_tpsl))
        }, 200)
    }

    /**
     * 关闭软键盘
     */
    fun hideSoftInput() {
        SoftInputUtils.hideSoftInput(context, findViewById(R.id.et_verification_code_tpsl))
    }

    fun editTextRequestFocus() {
        findViewById<EditText>(R.id.et_verification_code_tpsl).requestFocus()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_verification_code_tpsl, this, true)
        // The view replaces its own layoutParams with WRAP_CONTENT in both dimensions.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        // List order maps box index to code position: index 0 shows the first character entered.
        textViews = arrayListOf(
            findViewById(R.id.tv_code_1_tpsl),
            findViewById(R.id.tv_code_2_tpsl),
            findViewById(R.id.tv_code_3_tpsl),
            findViewById(R.id.tv_code_4_tpsl),
            findViewById(R.id.tv_code_5_tpsl),
            findViewById(R.id.tv_code_6_tpsl)
        )
        // This must be assigned before initWidget, because initWidget calls clear(), which empties
        // this list.
        verificationCodes = ArrayList()
        /* 初始化EditText */
        initWidget()
    }

    private fun initWidget() {
        clear()

        findViewById<EditText>(R.id.et_verification_code_tpsl).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?,
                                           start: Int,
                                           count: Int,
                                           after: Int) = Unit

            override fun onTextChanged(s: CharSequence?,
                                       start: Int,
                                       before: Int,
                                       count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Only the last character of the trimmed text is appended. For example, if the
                // EditText holds "12", '2' is added.
                if (s.isNullOrEmpty()) return
                // Once six characters are stored, further input is ignored and the list stays at
                // six.
                if (verificationCodes.size >= 6) return
                verificationCodes.add(s.toString().trim().last())
                showVerificationCode()
            }
        })

        // A DEL press on ACTION_DOWN pops the last stored character and returns true even when the
        // list is empty, so the event is consumed. Every other key returns false and gets default
        // handling. Popping does not change the EditText's own text.
        findViewById<EditText>(R.id.et_verification_code_tpsl).setOnKeyListener { _, keyCode, event ->
            return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
                if (verificationCodes.isEmpty()) true
                else {
                    verificationCodes.removeAt(verificationCodes.lastIndex)
                    showVerificationCode()
                    true
                }
            } else {
                false
            }
        }
    }

    /**
     * 验证失败回调
     */
    fun onVerifyFail() {
        // Selection is cleared again by showVerificationCode once the count drops below six, or by
        // clear.
        textViews.forEach {
            it.isSelected = true
        }
    }

    /**
     * This resets the boxes and the stored characters, but not the EditText text or the listener.
     */
    fun clear() {
        textViews.forEach {
            it.isSelected = false
            it.text = ""
        }
        verificationCodes.clear()
    }

    private fun showVerificationCode() {
        val size = verificationCodes.size
        // The listener fires before the boxes are redrawn. This branch leaves selection untouched,
        // so boxes marked by onVerifyFail stay selected until the count drops below six.
        if (size == 6) {
            onVerificationListener?.onVerify(verificationCodes.toEntireString())
        } else {
            textViews.forEach {
                it.isSelected = false
            }
        }
        // Box i shows character i or nothing. For example, with three characters, boxes 0 to 2 are
        // filled and boxes 3 to 5 are blank.
        for (i in 0 until textViews.size) {
            if (i < verificationCodes.size) {
                textViews[i].text = verificationCodes[i].toString()
            } else {
                textViews[i].text = ""
            }
        }
    }
}
