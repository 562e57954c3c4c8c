/*
 * Message dialog shown when the recording login fails. initView puts the message in tv_warning and
 * wires tv_confirm to the supplied callback. The dialog does not dismiss itself on confirm, so the
 * callback must do that, as MainActivity does before finishing.
 */
package com.evletix.life.tpsl.dialog

import android.content.Context
import android.widget.TextView

import com.evletix.life.tpsl.R
import com.evletix.life.tpsl_sdk.base.BaseDialog

/**
 * 双录接口报错后弹窗
 */
class ErrorDialog(
    private val _context: Context,
    private val message: String,
    private val onConfirmListener: () -> Unit
) : BaseDialog(_context) {

    override fun getLayoutResId(): Int {
        return R.layout.layout_error_dialog
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_warning).apply {
            text = message
        }
        val tvConfirm: TextView = findViewById(R.id.tv_confirm)
        // Once the caller turns off cancelling, as MainActivity does, this button is the only way
        // to close the dialog.
        tvConfirm.setOnClickListener {
            onConfirmListener()
        }

    }

    class Builder {
        private lateinit var context: Context
        private lateinit var message: String
        private lateinit var onConfirmListener: () -> Unit

        fun setContext(context: Context) = apply {
            this.context = context
        }

        fun setMessage(message: String)= apply {
            this.message = message
        }

        fun setOnConfirmListener(listener: () -> Unit) = apply {
            this.onConfirmListener = listener
        }

        /**
         * All three setters must run first, or reading an unset lateinit field here throws
         * UninitializedPropertyAccessException.
         */
        fun build(): ErrorDialog {
            return ErrorDialog(context, message, onConfirmListener)
        }
    }
}
