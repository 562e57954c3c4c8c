/*
 * Implements a string ValueCallback that ignores every value it receives.
 */
package com.evletix.life.tpsl_sdk.rtc.ui

import android.webkit.ValueCallback

internal object JsEnvironmentCallback : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        // do nothing.
    }

}
