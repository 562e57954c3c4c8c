/*
 * Presenter contract bound to ICommonWebView, declaring nothing beyond BasePresenter.
 */
package com.evletix.life.tpsl_sdk.web

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface ICommonWebViewPresenter : BasePresenter<ICommonWebView> {
}
