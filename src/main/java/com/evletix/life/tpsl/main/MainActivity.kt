/*
 * Entry screen that reads the login extras, builds a TPSLInitConfig and starts the SDK login,
 * handing the result to DoubleRecordLoginCallback. That callback reaches back into handler,
 * getErrorMessageByCode and showFinishDialog. Missing credentials or a failed login end in one
 * non-cancelable dialog whose confirm button finishes the activity.
 */
package com.evletix.life.tpsl.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.evletix.life.tpsl.AppApplication
import com.evletix.life.tpsl.BASE_SOURCE
import com.evletix.life.tpsl.Constants
import com.evletix.life.tpsl.R
import com.evletix.life.tpsl.dialog.ErrorDialog
import com.evletix.life.tpsl.utils.AppWeChatHelper
import com.evletix.life.tpsl_sdk.base.BaseActivity
import com.evletix.life.tpsl_sdk.login.TPSL
import com.evletix.life.tpsl_sdk.login.TPSLInitConfig

/**
 * 双录
 */
class MainActivity : BaseActivity() {
    private var authCode: String? = null
    private var outerDataSource: String? = null
    private var busiNums: String? = null
    private var recordStatus: String? = null
    private var errorDialog: ErrorDialog? = null
    /**
     * Main-looper handler, also used by DoubleRecordLoginCallback to delay the finish after login.
     */
    var handler: Handler = Handler(Looper.getMainLooper())

    override fun getOrientation(): Int {
        return -11
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authCode = intent.getStringExtra(Constants.INTENT_AUTOCODE)
        outerDataSource = intent.getStringExtra(Constants.INTENT_OTHER_DATA_SOURCE)
        busiNums = intent.getStringExtra(Constants.INTENT_BUSINUMS)
        recordStatus = intent.getStringExtra(Constants.INTENT_RECORD_STATE)
        setContentView(R.layout.activity_main)
        // Both extras are required; an absent or empty value shows the user_empty message after
        // one second instead of logging in.
        if (TextUtils.isEmpty(authCode) || TextUtils.isEmpty(outerDataSource)) {
            handler.postDelayed({
                showFinishDialog(getString(R.string.user_empty))
            }, 1000)
        } else {
            toDoubleRecord()
        }
    }

    private fun toDoubleRecord() {
        // busiNums and recordStatus may still be null here, since only authCode and
        // outerDataSource were checked.
        val config = TPSLInitConfig(
            BASE_SOURCE,
            AppApplication.getTpslSdkBaseUrl(),
            authCode!!,
            outerDataSource!!,
            busiNums,
            recordStatus
        )
        TPSL.instance.initWeChat(AppWeChatHelper.instance.getWeChat())
        TPSL.instance.login(this, config, DoubleRecordLoginCallback(this))
    }

    /**
     * 获取请求失败对应编码的错误信息
     */
    fun getErrorMessageByCode(code: Int): String {
        // Branches are tried in order, so listed codes win over the ranges. For example, 401 gives
        // the expired-user text, 403 falls to the 400..499 network error, and 600 falls to the
        // service error.
        return when (code) {
            401, 10006 -> {
                "用户信息失效，请登录业务APP双录模块跳转"
            }
            404, 11404 -> {
                "服务器找不到请求内容，请稍后再试。"
            }
            504, 11504 -> {
                "网络超时，请检查您的网络设置后重试。"
            }
            in 400..499 -> {
                "网络错误。"
            }
            in 500..699 -> {
                "系统服务异常。"
            }
            11 -> {
                "访问人数过多，请稍后再试。"
            }
            else -> {
                "未查询到用户信息"
            }
        }
    }

    fun showFinishDialog(message: String) {
        if (errorDialog != null && errorDialog!!.isShowing) return
        // The dialog is built once and then reused, so a later call shows the message from the
        // first call.
        if (errorDialog == null) {
            errorDialog = ErrorDialog.Builder().setContext(this).setMessage(message).setOnConfirmListener {
                errorDialog!!.dismiss()
                finish()
            }.build()
        }
        errorDialog?.setCanceledOnTouchOutside(false)
        // Back presses and outside taps cannot close it; only the confirm button can, and that
        // button also finishes the activity.
        errorDialog?.setCancelable(false)
        errorDialog?.show()
    }
}
