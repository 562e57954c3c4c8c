/*
 * Shows or hides the on-screen keyboard for a view through the input method service, and does
 * nothing if that service is missing.
 */
package com.evletix.life.tpsl_sdk.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object SoftInputUtils {
    fun showSoftInput(context: Context, view: View) {
        // The keyboard is shown for a focused view, so focus is requested before asking for it.
        view.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideSoftInput(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
