/*
 * Shows a warning dialog with a warning line, a question line and confirm and cancel buttons. The
 * nested Builder collects the texts, both click callbacks and which button starts selected, then
 * passes them to the constructor. initView writes the texts into the layout, marks exactly one
 * button selected and wires each button to its callback.
 */
package com.evletix.life.tpsl_sdk.dialog

import android.content.Context
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog

class WarningDialog(private val _context: Context,
                    private val warningText: String,
                    private val questionText: String,
                    private val onConfirmListener: () -> Unit,
                    private val onCancelListener: () -> Unit,
                    private val isConfirmSelected: Boolean) : BaseDialog(_context) {
    override fun getLayoutResId(): Int = R.layout.layout_warning_dialog_tpsl

    override fun initView() {
        findViewById<TextView>(R.id.tv_warning_tpsl).apply {
            text = warningText
        }
        findViewById<TextView>(R.id.tv_question_tpsl).apply {
            text = questionText
        }
        findViewById<TextView>(R.id.tv_confirm_tpsl).apply {
            isSelected = isConfirmSelected
            // The selected button gets default_background_tpsl as its text colour and the other
            // gets default_blue_color_tpsl; with isConfirmSelected true, confirm takes the
            // background colour and cancel the blue one.
            setTextColor(if (isSelected) context.resources.getColor(R.color.default_background_tpsl) else context.resources.getColor(R.color.default_blue_color_tpsl))
            setOnClickListener {
                onConfirmListener.invoke()
            }
        }
        findViewById<TextView>(R.id.tv_cancel_tpsl).apply {
            // Negating the flag keeps exactly one of the two buttons selected, so cancel's colour
            // is always the opposite of confirm's.
            isSelected = !isConfirmSelected
            setTextColor(if (isSelected) context.resources.getColor(R.color.default_background_tpsl) else context.resources.getColor(R.color.default_blue_color_tpsl))
            setOnClickListener {
                onCancelListener.invoke()
            }
        }
    }


    class Builder {
        /**
         * An unset lateinit field throws UninitializedPropertyAccessException when build() reads
         * it, so the context, both texts and both listeners must be set before build().
         */
        private lateinit var context: Context
        private lateinit var warningText: String
        private lateinit var questionText: String
        private lateinit var onConfirmListener: () -> Unit
        private lateinit var onCancelListener: () -> Unit
        /**
         * Only optional setting: without setIsConfirmSelected the confirm button starts selected.
         */
        private var isConfirmSelected: Boolean = true

        /**
         * Each setter stores its value and returns the same Builder for chaining; calling one
         * twice keeps the last value.
         */
        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setWarningText(warningText: String): Builder {
            this.warningText = warningText
            return this
        }

        fun setQuestionText(questionText: String): Builder {
            this.questionText = questionText
            return this
        }

        fun setOnConfirmListener(listener: () -> Unit): Builder {
            this.onConfirmListener = listener
            return this
        }

        fun setOnCancelListener(listener: () -> Unit): Builder {
            this.onCancelListener = listener
            return this
        }

        fun setIsConfirmSelected(isConfirmSelected: Boolean): Builder {
            this.isConfirmSelected = isConfirmSelected
            return this
        }

        fun build(): WarningDialog {
            return WarningDialog(context, warningText, questionText, onConfirmListener, onCancelListener, isConfirmSelected)
        }
    }
}
