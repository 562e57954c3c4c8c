package com.evletix.life.tpsl_sdk.utils.statusbar

import android.os.Build
import android.view.View
import android.view.Window

object StatusBarFontHelper {
    /**
     * dark = true gives dark status bar icons and text (for a light background). Returns false
     * below API 23, where the font colour cannot be changed.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun setStatusBarMode(window: Window, dark: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val decorView = window.decorView
        var flags = decorView.systemUiVisibility
        flags = if (dark) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        decorView.systemUiVisibility = flags
        return true
    }
}
