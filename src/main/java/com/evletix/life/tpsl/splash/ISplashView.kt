/*
 * Declares the splash view type, adding no members to BaseView.
 */
package com.evletix.life.tpsl.splash

import com.evletix.life.tpsl_sdk.base.BaseView

interface ISplashView : BaseView {
}
