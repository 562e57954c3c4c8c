/*
 * Shows a bottom dialog with two choices, taking a picture or picking one from the system gallery.
 * Each choice is wired to a required callback from the Builder, and a click runs that callback
 * without dismissing the dialog.
 */
package com.evletix.life.tpsl_sdk.dialog

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

/**
 * 相机拍摄、从相册选取
 * */
class PictureSelectDialog(
    private val _context: Context,
    private val onTakePicListener: () -> Unit,
    private val onSystemPicListener: () -> Unit
) : BaseDialog(_context) {

    override fun getLayoutResId(): Int {
        return R.layout.layout_picture_select_dialog_tpsl
    }

    override fun initView() {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        val metrics = context.resources.displayMetrics
        // The width is the screen width minus 20dp converted to pixels, and with CENTER_HORIZONTAL
        // gravity this leaves a margin on each side. For example, if dip2px gives 60 on a
        // 1080-pixel-wide screen, the dialog is 1020 pixels wide. y adds a 10dp offset.
        width = metrics.widthPixels - DisplayUtils.dip2px(context, 20f)
        y = DisplayUtils.dip2px(context, 10f)
        anim = R.style.anim_bottom_dialog
        /*重新拍摄*/
        findViewById<TextView>(R.id.tv_picture_select_dialog_middle_tpsl).setOnClickListener {
            onTakePicListener.invoke()
        }
        /*库中取*/
        findViewById<TextView>(R.id.tv_picture_select_dialog_bottom_tpsl).setOnClickListener {
            onSystemPicListener.invoke()
        }
    }

    class Builder {
        private lateinit var context: Context
        /**
         * Both callbacks are lateinit, so build() throws UninitializedPropertyAccessException
         * unless setContext and both listener setters were called first.
         */
        private lateinit var onTakePicListener: () -> Unit
        private lateinit var onSystemPicListener: () -> Unit

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setOnTakePicListener(listener: () -> Unit): Builder {
            onTakePicListener = listener
            return this
        }

        fun setOnSystemPicListener(listener: () -> Unit): Builder {
            onSystemPicListener = listener
            return this
        }

        fun build(): PictureSelectDialog {
            return PictureSelectDialog(context, onTakePicListener, onSystemPicListener)
        }
    }
}
