/*
 * Confirm/cancel dialog that shows a message and is sized to the screen width minus a 28dp margin
 * on each side. Each button dismisses the dialog first and then calls its optional listener.
 * setMessage replaces the shown text after setup. Builder gathers the message and listeners and
 * passes them to the constructor.
 */
package com.evletix.life.tpsl_sdk.dialog

import android.content.Context
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

/**
 * Desc:加载延迟弹窗
 */
class VideoUploadDialog(
    private val _context: Context,
    private val message: String,
    private val onConfirmListener: (() -> Unit)? = null,
    private val onCancelListener: (() -> Unit)? = null,
) : BaseDialog(_context) {

    override fun getLayoutResId(): Int = R.layout.layout_video_upload_dialog_tpsl

    override fun initView() {
        // The 28dp is subtracted once per side; e.g. a 1080px screen at density 3 gives 1080 - 84
        // × 2 = 912px.
        this.width = context.resources.displayMetrics.widthPixels - DisplayUtils.dip2px(context, 28F) * 2

        findViewById<TextView>(R.id.tv_message_tpsl).text = message

        // The listener runs after dismiss, so the dialog is already closing when the listener is
        // called.
        findViewById<TextView>(R.id.tv_confirm_tpsl).setOnClickListener {
            dismiss()
            onConfirmListener?.invoke()
        }

        findViewById<TextView>(R.id.tv_cancel_tpsl).setOnClickListener {
            dismiss()
            onCancelListener?.invoke()
        }
    }

    /**
     * Changes only the TextView; the constructor's message field keeps its first value.
     */
    fun setMessage(message: String) {
        findViewById<TextView>(R.id.tv_message_tpsl).text = message
    }

    class Builder {
        /**
         * Shown as empty text if setMessage is never called.
         */
        private var message: String = ""
        private var onConfirmListener: (() -> Unit)? = null
        private var onCancelListener: (() -> Unit)? = null
        /**
         * lateinit, so build throws UninitializedPropertyAccessException unless setContext was
         * called first.
         */
        private lateinit var context: Context

        fun setContext(context: Context) = apply {
            this.context = context
        }

        fun setMessage(message: String) = apply {
            this.message = message
        }

        fun setOnConfirmListener(listener: () -> Unit) = apply {
            this.onConfirmListener = listener
        }

        fun setOnCancelListener(listener: () -> Unit) = apply {
            this.onCancelListener = listener
        }

        fun build() = VideoUploadDialog(
            context,
            message,
            onConfirmListener,
            onCancelListener,
        )
    }
}
