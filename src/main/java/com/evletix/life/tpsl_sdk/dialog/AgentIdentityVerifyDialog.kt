/*
 * Shows a bottom dialog that greets the agent and offers face and SMS verification, with each
 * button's visibility following its own flag. The Builder collects the name, the flags and two
 * optional callbacks and passes them to the constructor. initView sets placement values and then
 * wires the buttons in initWidget. Each button closes the dialog first and then runs its callback.
 */
package com.evletix.life.tpsl_sdk.dialog

import android.content.Context
import android.text.Html
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog
import com.evletix.life.tpsl_sdk.extensions.showVisibility

/**
 * 代理人身份认证（人脸、验证码）
 * */
class AgentIdentityVerifyDialog(
    private val _context: Context,
    private val agentName: String? = null,
    private val faceVerifyAvailable: Boolean = true,
    private val smsVerifyAvailable: Boolean = true,
    private val onFaceVerifyListener: (() -> Unit)? = null,
    private val onSmsVerifyListener: (() -> Unit)? = null
) : BaseDialog(_context) {

    override fun getLayoutResId(): Int {
        return R.layout.layout_agent_identity_verify_dialog_tpsl
    }

    override fun initView() {
        // The dialog spans the full width, its height follows its content, and it uses the
        // anim_bottom_dialog style.
        gravity = Gravity.BOTTOM
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        anim = R.style.anim_bottom_dialog
        initWidget()
    }

    private fun initWidget() {
        val tvHint: TextView = findViewById(R.id.tv_identity_verify_hint_tpsl)
        // A null agentName becomes an empty string, so the text still reads "您好，请选择您的身份认证方式" with
        // nothing before it. The name is wrapped in a black font tag and parsed as HTML.
        tvHint.text = Html.fromHtml("<font color='#000000'>${agentName.orEmpty()}</font> 您好，请选择您的身份认证方式")
        val tvFaceVerify: TextView = findViewById(R.id.tv_face_verify_tpsl)
        tvFaceVerify.showVisibility(faceVerifyAvailable)
        tvFaceVerify.setOnClickListener {
            // dismiss() runs before the callback, so the callback runs after the dialog has
            // closed. With a null listener, the click only closes the dialog.
            dismiss()
            onFaceVerifyListener?.invoke()
        }
        val tvSmsVerify: TextView = findViewById(R.id.tv_sms_verify_tpsl)
        tvSmsVerify.showVisibility(smsVerifyAvailable)
        tvSmsVerify.setOnClickListener {
            dismiss()
            onSmsVerifyListener?.invoke()
        }
    }

    class Builder {
        /**
         * context has no default, so calling build() before setContext throws
         * UninitializedPropertyAccessException. The other fields start with the same defaults as
         * the constructor.
         */
        private lateinit var context: Context
        private var agentName: String? = null
        private var faceVerifyAvailable = true
        private var smsVerifyAvailable = true
        private var onFaceVerifyListener: (() -> Unit)? = null
        private var onSmsVerifyListener: (() -> Unit)? = null

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setAgentName(agentName: String?): Builder {
            this.agentName = agentName
            return this
        }

        fun faceVerifyAvailable(available: Boolean): Builder {
            this.faceVerifyAvailable = available
            return this
        }

        fun smsVerifyAvailable(available: Boolean): Builder {
            this.smsVerifyAvailable = available
            return this
        }

        fun setOnFaceVerifyListener(listener: () -> Unit): Builder {
            this.onFaceVerifyListener = listener
            return this
        }

        fun setOnSmsVerifyListener(listener: () -> Unit): Builder {
            this.onSmsVerifyListener = listener
            return this
        }

        fun build(): AgentIdentityVerifyDialog {
            return AgentIdentityVerifyDialog(
                context,
                agentName,
                faceVerifyAvailable,
                smsVerifyAvailable,
                onFaceVerifyListener,
                onSmsVerifyListener
            )
        }
    }
}
