package com.evletix.life.tpsl_sdk.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipBoardUtils {
    /**
     * Puts the text on the system clipboard; the callback gets false for an empty text or when
     * the clipboard cannot be reached.
     */
    fun copy(context: Context, text: String?, callback: (Boolean) -> Unit) {
        if (text.isNullOrEmpty()) {
            callback(false)
            return
        }
        try {
            val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText("text", text))
            callback(true)
        } catch (e: Exception) {
            e.printStackTrace()
            callback(false)
        }
    }
}
