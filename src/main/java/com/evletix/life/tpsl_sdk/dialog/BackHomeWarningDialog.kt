/*
 * Shows a warning message with a single confirm button whose label defaults to "重新录制" through the
 * Builder. initView fills in the text and wires the button to the caller's callback. The click
 * does not dismiss the dialog itself.
 */
package com.evletix.life.tpsl_sdk.dialog

import android.content.Context
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog

class BackHomeWarningDialog(
    private val _context: Context,
    private val message: String,
    private val confirmText: String,
    private val onConfirmListener: () -> Unit
) : BaseDialog(_context) {

    override fun getLayoutResId(): Int {
        return R.layout.layout_warning_back_record_tpsl
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_warning_tpsl).text = message
        findViewById<TextView>(R.id.tv_confirm_tpsl).apply {
            // Setting the selected state lets any state-list drawable or color keyed on selection
            // show its selected look. The text color is then set explicitly from
            // default_background_tpsl.
            isSelected = true
            text = confirmText
            setTextColor(context.resources.getColor(R.color.default_background_tpsl))
            setOnClickListener {
                onConfirmListener.invoke()
            }
        }
    }

    class Builder {
        /**
         * message and onConfirmListener are also lateinit. build() throws
         * UninitializedPropertyAccessException unless setContext, setMessage and
         * setOnConfirmListener were all called first.
         */
        private lateinit var context: Context
        private lateinit var message: String
        private var confirmText: String = "重新录制"
        private lateinit var onConfirmListener: () -> Unit

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setOnConfirmListener(listener: () -> Unit): Builder {
            this.onConfirmListener = listener
            return this
        }

        fun setConfirmText(confirmText: String): Builder {
            this.confirmText = confirmText
            return this
        }

        fun build(): BackHomeWarningDialog {
            return BackHomeWarningDialog(context, message, confirmText, onConfirmListener)
        }
    }
}
