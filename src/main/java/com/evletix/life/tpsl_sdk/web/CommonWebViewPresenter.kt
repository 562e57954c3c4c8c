/*
 * Presenter for the web screen, built with a Context and bound to ICommonWebView views.
 */
package com.evletix.life.tpsl_sdk.web

import android.content.Context

import com.evletix.life.tpsl_sdk.base.BasePresenterImpl

class CommonWebViewPresenter(context: Context) : BasePresenterImpl<ICommonWebView>(), ICommonWebViewPresenter {
    private val context = context

}
