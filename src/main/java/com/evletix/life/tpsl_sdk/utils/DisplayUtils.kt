package com.evletix.life.tpsl_sdk.utils

import android.content.Context

object DisplayUtils {
    /**
     * dp to px, rounded to the nearest pixel; negative dp values give negative px.
     */
    fun dip2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + if (dpValue >= 0) 0.5f else -0.5f).toInt()
    }

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }
}
