/*
 * Loading indicator contract; every showLoading argument has a default.
 */
package com.evletix.life.tpsl_sdk.base

interface BaseView {
    fun showLoading(tip: String = "", cancelable: Boolean = false, onDismiss: () -> Unit = {})

    fun hideLoading()
}
