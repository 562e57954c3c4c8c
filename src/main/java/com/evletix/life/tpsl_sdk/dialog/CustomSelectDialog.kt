/*
 * Builds a bottom sheet style selection dialog with a message, up to four option rows and a cancel
 * row, each row running its own callback when tapped. The Builder collects texts, callbacks and
 * two visibility flags, then build() fills anything left unset with empty text or a no-op callback
 * and passes every value to the constructor. initView() places the dialog, writes the texts and
 * wires the clicks. The middle row follows showMiddle, the bottom row follows showBottom, and the
 * second middle row follows whether its text is empty.
 */
package com.evletix.life.tpsl_sdk.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog
import com.evletix.life.tpsl_sdk.extensions.showVisibility

/**
 * 底部弹出的自定义选择弹框
 *
 * 属性：message 内容
 * topText / middleText / middle2Text / bottomText 各选项按钮内容
 * cancelText 取消按钮内容
 * onTopListener / onMiddleListener / onMiddle2Listener / onBottomListener 各选项点击事件
 * onCancelListener 取消按钮点击事件
 * middle2Text 为空时隐藏第二个中间选项及其分割线
 */
class CustomSelectDialog(
    private val _context: Context,
    private val message: String,
    private val topText: String,
    private val middleText: String,
    private val middle2Text: String,
    private val bottomText: String,
    private val cancelText: String,
    private val onTopListener: () -> Unit,
    private val onMiddleListener: () -> Unit,
    private val onMiddle2Listener: () -> Unit,
    private val onBottomListener: () -> Unit,
    private val onCancelListener: () -> Unit,
    private val showMiddle: Boolean,
    private val showBottom: Boolean
) :
    BaseDialog(_context) {

    /**
     * Layout that every findViewById call in this class reads from.
     */
    override fun getLayoutResId(): Int {
        return R.layout.layout_custom_select_dialog_tpsl
    }

    /**
     * Sets the inherited placement values to bottom gravity, full width, content height and the
     * bottom animation style, then binds each row in the layout.
     */
    override fun initView() {
        gravity = Gravity.BOTTOM
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        anim = R.style.anim_bottom_dialog

        val tvInfo = findViewById<TextView>(R.id.tv_info_tpsl)
        tvInfo.text = message

        val tvTop = findViewById<TextView>(R.id.tv_top_tpsl)
        tvTop.text = topText
        // Each click handler only invokes its callback; nothing in this class dismisses the dialog
        // after a tap.
        tvTop.setOnClickListener {
            onTopListener.invoke()
        }

        val tvMiddle = findViewById<TextView>(R.id.tv_middle_tpsl)
        // Only the flag decides whether this row shows; an empty middleText with showMiddle true
        // still shows an empty row.
        tvMiddle.showVisibility(showMiddle)
        tvMiddle.text = middleText
        tvMiddle.setOnClickListener {
            onMiddleListener.invoke()
        }

        val tvMiddle2 = findViewById<TextView>(R.id.tv_middle2_tpsl)
        // The second middle row has no flag of its own and shows only for non-empty text; if
        // setMiddle2Text is never called, build() stores "" and the row is hidden.
        tvMiddle2.showVisibility(middle2Text.isNotEmpty())
        tvMiddle2.text = middle2Text
        tvMiddle2.setOnClickListener {
            onMiddle2Listener.invoke()
        }
        // The divider uses the same test as the row above it, so a hidden row never leaves a stray
        // line behind.
        findViewById<View>(R.id.divider_middle2_tpsl)
            .showVisibility(middle2Text.isNotEmpty())

        val tvBottom = findViewById<TextView>(R.id.tv_bottom_tpsl)
        // The Builder defaults showBottom to false, so this row stays hidden unless
        // showBottom(true) is called.
        tvBottom.showVisibility(showBottom)
        tvBottom.text = bottomText
        tvBottom.setOnClickListener {
            onBottomListener.invoke()
        }

        val tvCancel = findViewById<TextView>(R.id.tv_cancel_tpsl)
        tvCancel.text = cancelText
        tvCancel.setOnClickListener {
            onCancelListener.invoke()
        }
    }

    /**
     * Hides the middle row after setup by looking the view up again; it does not change the
     * showMiddle value passed in.
     */
    fun dismissMiddle() {
        val tvMiddle = findViewById<TextView>(R.id.tv_middle_tpsl)
        tvMiddle.showVisibility(false)
    }

    /**
     * Fluent builder where each setter stores one value and returns the same Builder, so calls can
     * be chained in any order.
     */
    class Builder {
        /**
         * Unlike the other lateinit fields, context gets no default in build(), so calling build()
         * without setContext throws UninitializedPropertyAccessException.
         */
        private lateinit var context: Context
        private lateinit var message: String
        private lateinit var topText: String
        private lateinit var cancelText: String
        private lateinit var onTopListener: () -> Unit
        private lateinit var onCancelListener: () -> Unit
        private lateinit var onMiddleListener: () -> Unit
        private lateinit var onBottomListener: () -> Unit
        private lateinit var onMiddle2Listener: () -> Unit
        /**
         * Defaults show the middle row and hide the bottom row.
         */
        private var showMiddle: Boolean = true
        private var showBottom: Boolean = false
        private lateinit var middleText: String
        private lateinit var bottomText: String
        private lateinit var middle2Text: String

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setTopText(leftText: String): Builder {
            this.topText = leftText
            return this
        }

        fun setMiddleText(middleText: String): Builder {
            this.middleText = middleText
            return this
        }

        fun setMiddle2Text(middle2Text: String): Builder {
            this.middle2Text = middle2Text
            return this
        }

        fun setBottomText(bottomText: String): Builder {
            this.bottomText = bottomText
            return this
        }

        fun setCancelText(rightText: String): Builder {
            this.cancelText = rightText
            return this
        }

        fun setOnTopListener(listener: () -> Unit): Builder {
            this.onTopListener = listener
            return this
        }

        fun setOnMiddleListener(listener: () -> Unit): Builder {
            this.onMiddleListener = listener
            return this
        }

        fun setOnMiddle2Listener(listener: () -> Unit): Builder {
            this.onMiddle2Listener = listener
            return this
        }

        fun setOnBottomListener(listener: () -> Unit): Builder {
            this.onBottomListener = listener
            return this
        }

        fun setOnCancelListener(listener: () -> Unit): Builder {
            this.onCancelListener = listener
            return this
        }

        fun showMiddle(showMiddle: Boolean): Builder {
            this.showMiddle = showMiddle
            return this
        }

        fun showBottom(showBottom: Boolean): Builder {
            this.showBottom = showBottom
            return this
        }

        fun build(): CustomSelectDialog {
            // Gives every unset text "" and every unset callback an empty lambda, so only context
            // is required; the defaults stay stored, so a second build() call reuses them.
            if (!::message.isInitialized) message = ""
            if (!::topText.isInitialized) topText = ""
            if (!::middleText.isInitialized) middleText = ""
            if (!::middle2Text.isInitialized) middle2Text = ""
            if (!::bottomText.isInitialized) bottomText = ""
            if (!::cancelText.isInitialized) cancelText = ""
            if (!::onTopListener.isInitialized) onTopListener = { }
            if (!::onMiddleListener.isInitialized) onMiddleListener = { }
            if (!::onMiddle2Listener.isInitialized) onMiddle2Listener = { }
            if (!::onBottomListener.isInitialized) onBottomListener = { }
            if (!::onCancelListener.isInitialized) onCancelListener = { }
            // Arguments follow the constructor order exactly, because several neighbouring
            // parameters share the types String or () -> Unit, and a swap would still compile.
            return CustomSelectDialog(
                context, message, topText, middleText, middle2Text, bottomText, cancelText,
                onTopListener, onMiddleListener, onMiddle2Listener, onBottomListener, onCancelListener, showMiddle, showBottom
            )
        }
    }
}
