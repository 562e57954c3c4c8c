/*
 * Bottom-sheet dialog that takes an SMS verification code and shows a 60-second countdown before a
 * resend link appears. The host calls onShow each time the dialog is shown, which restarts the
 * countdown, opens the soft keyboard and clears the input. The host calls onDismiss when it closes
 * the dialog, which hides the keyboard and drops pending handler work. Codes entered in
 * VerificationCodeLayout reach onVerifyListener through onVerify, and the host answers with
 * onVerifySuccess or onVerifyFail. Builder collects the same arguments and passes them to the
 * constructor.
 */
package com.evletix.life.tpsl_sdk.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog
import com.evletix.life.tpsl_sdk.detail.ui.VerificationCodeLayout
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.ui.CustomToast
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

/**
 * Desc: 发送短信验证码
 */
class SmsVerifyDialog(
    private val _context: Context,
    private val phoneNum: String? = null,
    private val onVerifyListener: ((code: String) -> Unit)? = null,
    private val onResendSmsListener: (() -> Unit)? = null,
    private val onVerifySuccListener: (() -> Unit)? = null,
) : BaseDialog(_context), VerificationCodeLayout.OnVerificationListener {

    /**
     * Seconds left before resend is offered; startCountDown sets it back to 60 each time.
     */
    private var countDown: Int = 60
    /**
     * Assigned only in startCountDown, so onVerifySuccess relies on onShow having run at least
     * once.
     */
    private lateinit var countDownRunnable: Runnable
    /**
     * Runs the countdown ticks and the delayed close on the main looper, where the views they
     * touch live.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getLayoutResId(): Int = R.layout.layout_sms_verify_dialog_tpsl

    override fun initView() {
        this.width = WindowManager.LayoutParams.MATCH_PARENT
        this.height = DisplayUtils.dip2px(context, 260F)
        this.gravity = Gravity.BOTTOM
        this.anim = R.style.anim_bottom_dialog

        initWidget()
    }

    @SuppressLint("SetTextI18n")
    private fun initWidget() {
        findViewById<TextView>(R.id.tv_send_sms_tpsl).apply {
            // The substring keeps the last four characters; with a null phoneNum the template
            // prints "null".
            text = "验证码已发送至尾号${phoneNum?.substring(phoneNum.length - 4)}的手机号码，请注意查收"
            // Deferred until after layout so codesLayout.width is measured; e.g. a 1080px screen
            // with a 900px code row gets 90px left padding.
            post {
                // 让提示文字与验证码输入框左侧对齐
                val widthPixels = context.resources.displayMetrics.widthPixels
                val codesLayout = this@SmsVerifyDialog.findViewById<VerificationCodeLayout>(R.id.vl_codes_tpsl)
                setPadding((widthPixels - codesLayout.width) / 2, 0, 0, 0)
            }
        }

        // The dialog itself receives completed codes through onVerify.
        findViewById<VerificationCodeLayout>(R.id.vl_codes_tpsl).setOnVerifyListener(this)

        // Resetting first restarts the countdown, reopens the keyboard and clears the input before
        // the host is asked to send a new SMS.
        findViewById<TextView>(R.id.tv_resend_sms_tpsl).setOnClickListener {
            // 显示恢复初始状态
            onShow()
            onResendSmsListener?.invoke()
        }
    }

    /**
     * Shows "60S" in place of the resend link.
     */
    private fun resetCountDown() {
        countDown = 60
        findViewById<TextView>(R.id.tv_resend_sms_tpsl).showVisibility(false)
        findViewById<TextView>(R.id.tv_count_down_tpsl).apply {
            showVisibility()
            text = "${countDown}S"
        }
    }

    /**
     * 开始倒计时
     */
    private fun startCountDown() {
        resetCountDown()
        // Each tick decrements and reschedules itself a second later, so the text runs 60S, 59S …
        // 1S; the tick after 1S swaps in the resend link, about 60 seconds after start.
        countDownRunnable = object : Runnable {
            override fun run() {
                if (countDown == 1) {
                    // 倒计时结束
                    findViewById<TextView>(R.id.tv_resend_sms_tpsl).showVisibility()
                    findViewById<TextView>(R.id.tv_count_down_tpsl).showVisibility(false)
                    // Returning without posting ends the loop.
                    return
                }
                countDown--
                findViewById<TextView>(R.id.tv_count_down_tpsl).text = "${countDown}S"

                mainHandler.postDelayed(this, 1000)
            }
        }
        mainHandler.postDelayed(countDownRunnable, 1000)
    }

    /**
     * 请求焦点
     */
    fun requestFocus() {
        findViewById<VerificationCodeLayout>(R.id.vl_codes_tpsl).editTextRequestFocus()
    }

    /**
     * 显示时需要重置的内容
     */
    fun onShow() {
        Log.d("sms_verify", "sms verify onShow")
        // Called on every show and on resend, so all three resets happen together.
        startCountDown()
        findViewById<VerificationCodeLayout>(R.id.vl_codes_tpsl).showSoftInput()
        findViewById<VerificationCodeLayout>(R.id.vl_codes_tpsl).clear()
    }

    /**
     * dismiss时需要处理的内容
     */
    fun onDismiss() {
        Log.d("sms_verify", "sms verify onDismiss")
        findViewById<VerificationCodeLayout>(R.id.vl_codes_tpsl).hideSoftInput()
        // Passing null removes every pending runnable on this handler, including the countdown and
        // a close that onVerifySuccess has scheduled but not yet run.
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun onVerifySuccess() {
        // Stops the countdown so the resend link cannot appear while the success toast shows.
        mainHandler.removeCallbacks(countDownRunnable)

        CustomToast
            .Builder()
            .setContext(context)
            .setToastText("验证成功")
            .setPaddingLeft(DisplayUtils.dip2px(context, 26F))
            .setPaddingRight(DisplayUtils.dip2px(context, 26F))
            .build()
            .show()

        // The one-second wait lets the toast be seen before the dialog closes and
        // onVerifySuccListener runs.
        mainHandler.postDelayed({
            dismiss()
            onVerifySuccListener?.invoke()
        }, 1000)
    }

    fun onVerifyFail() {
        // The code layout handles the rejected code itself before the toast appears.
        findViewById<VerificationCodeLayout>(R.id.vl_codes_tpsl).onVerifyFail()

        CustomToast
            .Builder()
            .setContext(context)
            .setToastText("验证码不正确")
            .setPaddingLeft(DisplayUtils.dip2px(context, 30F))
            .setPaddingRight(DisplayUtils.dip2px(context, 30F))
            .build()
            .show()
    }

    /**
     * Forwards the completed code unchecked; the host decides the result and calls onVerifySuccess
     * or onVerifyFail.
     */
    override fun onVerify(code: String) {
        onVerifyListener?.invoke(code)
    }

    /**
     * setContext must come before build, because context is lateinit; the other fields default to
     * null.
     */
    class Builder {
        private lateinit var context: Context
        private var phoneNum: String? = null
        private var onVerifyListener: ((code: String) -> Unit)? = null
        private var onResendSmsListener: (() -> Unit)? = null
        private var onVerifySuccListener: (() -> Unit)? = null

        fun setContext(context: Context) = apply {
            this.context = context
        }

        fun setPhoneNum(phoneNum: String?) = apply {
            this.phoneNum = phoneNum
        }

        fun setOnVerifyListener(listener: (code: String) -> Unit) = apply {
            onVerifyListener = listener
        }

        fun setOnVerifySuccListener(listener: () -> Unit) = apply {
            onVerifySuccListener = listener
        }

        fun setOnResendSmsListener(listener: () -> Unit) = apply {
            onResendSmsListener = listener
        }

        fun build() = SmsVerifyDialog(
            context,
            phoneNum,
            onVerifyListener,
            onResendSmsListener,
            onVerifySuccListener,
        )

    }
}
