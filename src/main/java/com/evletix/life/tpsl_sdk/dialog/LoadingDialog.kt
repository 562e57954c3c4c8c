/*
 * Shows a loading dialog whose tip text is set once in initView from the string given to the
 * Builder.
 */
package com.evletix.life.tpsl_sdk.dialog

import android.content.Context
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog

/**
 * loading
 * */
class LoadingDialog(
    private val _context: Context,
    private val tips: String
) : BaseDialog(_context) {

    override fun getLayoutResId(): Int {
        return R.layout.layout_loading_dialog_tpsl
    }

    override fun initView() {
        // The safe call skips the assignment, instead of throwing, if tv_tips_tpsl is not found in
        // the layout.
        findViewById<TextView>(R.id.tv_tips_tpsl)?.text = tips
    }

    class Builder {
        private lateinit var context: Context
        /**
         * build() throws UninitializedPropertyAccessException if setTips or setContext was
         * skipped.
         */
        private lateinit var tips: String

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setTips(tips: String): Builder {
            this.tips = tips
            return this
        }

        fun build(): LoadingDialog {
            return LoadingDialog(context, tips)
        }
    }
}
