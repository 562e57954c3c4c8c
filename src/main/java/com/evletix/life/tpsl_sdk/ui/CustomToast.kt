/*
 * Builds an Android Toast whose view is inflated from a layout and filled in when the toast is
 * constructed. The constructor writes the text into the TextView with id tv_content_tpsl, pads it,
 * and sets duration and gravity. The nested Builder gathers the same values through chained
 * setters and hands them to the constructor in build(). Because context and toastText are
 * lateinit, setContext and setToastText must be called before build().
 */
package com.evletix.life.tpsl_sdk.ui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

/**
 * 自定义toast
 */
class CustomToast(
    context: Context,
    layoutResId: Int,
    toastText: String,
    showDuration: Int,
    layoutGravity: Int,
    offsetX: Int,
    offsetY: Int,
    leftPadding: Int? = null,
    rightPadding: Int? = null,
    topPadding: Int? = null,
    bottomPadding: Int? = null
) : Toast(context) {

    /**
     * The inflated layout must contain a TextView with id tv_content_tpsl; if it does not, the
     * lookup yields null and setting the text throws.
     */
    init {
        val v = LayoutInflater.from(context).inflate(layoutResId, null)
        this.view = v
        val tvContent= v.findViewById<TextView>(R.id.tv_content_tpsl)
        tvContent.text = toastText

        //内边距
        val pLeft = leftPadding ?: DisplayUtils.dip2px(context,13f)
        val pRight = rightPadding ?: DisplayUtils.dip2px(context,13f)
        val pTop = topPadding ?: DisplayUtils.dip2px(context,13f)
        val pBottom = bottomPadding ?: DisplayUtils.dip2px(context,13f)
        // Each side falls back on its own. For example, passing only leftPadding = 0 gives 0 on
        // the left and 13dp, converted to pixels, on the other three sides. Note that setPadding
        // takes left, top, right, bottom, which is not the order the values are declared in.
        tvContent.setPadding(pLeft,pTop,pRight,pBottom)

        //显示时间
        setDuration(showDuration)
        //位置
        setGravity(layoutGravity, offsetX, offsetY)
    }

    class Builder{
        /**
         * This is lateinit with no default, so build() throws UninitializedPropertyAccessException
         * if setContext was never called.
         */
        private lateinit var context: Context
        private var layoutResId: Int = R.layout.layout_custom_toast_tpsl
        private lateinit var toastText: String
        /**
         * The default of 0 is the value of Toast.LENGTH_SHORT.
         */
        private var showDuration: Int = 0
        /**
         * By default the toast is centred with zero X and Y offsets.
         */
        private var layoutGravity: Int = Gravity.CENTER
        private var offsetX: Int = 0
        private var offsetY: Int = 0

        //内边距
        private var paddingLeft: Int? = null
        /**
         * Null means "use 13dp" in the constructor. The setters only accept Int, so once a side is
         * set it cannot be reset to the default.
         */
        private var paddingRight: Int? = null
        private var paddingTop: Int? = null
        private var paddingBottom: Int? = null

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setLayoutResId(layoutResId: Int): Builder {
            this.layoutResId = layoutResId
            return this
        }

        fun setToastText(toastText: String): Builder {
            this.toastText = toastText
            return this
        }

        fun setDuration(duration: Int): Builder {
            showDuration = duration
            return this
        }

        fun setGravity(gravity: Int): Builder {
            this.layoutGravity = gravity
            return this
        }

        fun setOffsetX(offsetX: Int): Builder {
            this.offsetX = offsetX
            return this
        }

        fun setOffsetY(offsetY: Int): Builder {
            this.offsetY = offsetY
            return this
        }

        fun setPaddingLeft(paddingLeft: Int): Builder {
            this.paddingLeft = paddingLeft
            return this
        }

        fun setPaddingRight(paddingRight: Int): Builder {
            this.paddingRight = paddingRight
            return this
        }

        fun setPaddingTop(paddingTop: Int): Builder {
            this.paddingTop = paddingTop
            return this
        }

        fun setPaddingBottom(paddingBottom: Int): Builder {
            this.paddingBottom = paddingBottom
            return this
        }

        /**
         * Each call builds a new toast from the current values but does not show it; the caller
         * still has to call show().
         */
        fun build(): CustomToast {
            return CustomToast(context,
                layoutResId,
                toastText,
                showDuration,
                layoutGravity,
                offsetX,
                offsetY,
                paddingLeft,
                paddingRight,
                paddingTop,
                paddingBottom)
        }
    }
}
