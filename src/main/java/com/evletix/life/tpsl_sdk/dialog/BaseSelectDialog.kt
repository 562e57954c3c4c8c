/*
 * Shows a full-width message dialog with a confirm button and an optional cancel button,
 * configured through the Builder. The labels default to "确定" and "取消" in both the constructor and
 * the Builder, so both paths give the same result. Neither button dismisses the dialog here; each
 * click only runs its callback, if one is set.
 */
package com.evletix.life.tpsl_sdk.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog
import com.evletix.life.tpsl_sdk.extensions.showVisibility

class BaseSelectDialog(
    private val _context: Context,
    private val message: String,
    private val onConfirmListener: (() -> Unit)? = null,
    private val onCancelListener: (() -> Unit)? = null,
    private val confirmText: String = "确定",
    private val cancelText: String = "取消",
    private val showCancel: Boolean = true
) : BaseDialog(_context) {

    override fun getLayoutResId(): Int {
        return R.layout.layout_invite_record_dialog_tpsl
    }

    override fun initView() {
        // 设置dialog width
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // The confirm label and listener are applied whether or not the cancel button is shown.
        findViewById<TextView>(R.id.tv_info_tpsl).text = message
        findViewById<TextView>(R.id.tv_confirm_tpsl).apply {
            text = confirmText
            setOnClickListener {
                // If onConfirmListener is null, the click does nothing.
                onConfirmListener?.invoke()
            }
        }
        // When showCancel is false, the cancel text and its divider are hidden through
        // showVisibility and no click listener is attached. Any cancel callback given to the
        // Builder then has no effect.
        if (showCancel) {
            findViewById<TextView>(R.id.tv_cancel_tpsl).apply {
                text = cancelText
                setOnClickListener {
                    onCancelListener?.invoke()
                }
            }
        } else {
            findViewById<TextView>(R.id.tv_cancel_tpsl).showVisibility(false)
            findViewById<View>(R.id.divider_tpsl).showVisibility(false)
        }
    }

    class Builder {
        private lateinit var context: Context
        /**
         * message has no default, so build() throws UninitializedPropertyAccessException unless
         * setMessage and setContext were called first. Both listeners may stay null.
         */
        private lateinit var message: String
        private var confirmText: String = "确定"
        private var cancelText: String = "取消"
        private var showCancel = true
        private var onConfirmListener: (() -> Unit)? = null
        private var onCancelListener: (() -> Unit)? = null

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setConfirmText(confirmText: String): Builder {
            this.confirmText = confirmText
            return this
        }

        fun setCancelText(cancelText: String): Builder {
            this.cancelText = cancelText
            return this
        }

        fun setOnConfirmListener(onConfirmListener: () -> Unit): Builder {
            this.onConfirmListener = onConfirmListener
            return this
        }

        fun setOnCancelListener(onCancelListener: () -> Unit): Builder {
            this.onCancelListener = onCancelListener
            return this
        }

        fun showCancel(showCancel: Boolean): Builder {
            this.showCancel = showCancel
            return this
        }

        fun build(): BaseSelectDialog {
            return BaseSelectDialog(
                context,
                message,
                onConfirmListener,
                onCancelListener,
                confirmText,
                cancelText,
                showCancel
            )
        }
    }
}
