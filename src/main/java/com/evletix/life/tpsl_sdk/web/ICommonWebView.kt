/*
 * View contract for the web screen, adding nothing beyond BaseView.
 */
package com.evletix.life.tpsl_sdk.web

import com.evletix.life.tpsl_sdk.base.BaseView

interface ICommonWebView : BaseView {
}
