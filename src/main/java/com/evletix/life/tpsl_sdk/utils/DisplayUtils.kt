/*
 * Converts dp to pixels and reports the screen size in pixels, all read from the context's display
 * metrics.
 */
package com.evletix.life.tpsl_sdk.utils

import android.content.Context

object DisplayUtils {
    /**
     * dp to px, rounded half up.
     */
    fun dip2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 2.75
        // gives 27.5 + 0.5, which becomes 28 px.
        return (dpValue * scale + 0.5f).toInt()
    }

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }
}
