/*
 * Declares the splash presenter type, adding no members to BasePresenter typed on ISplashView.
 */
package com.evletix.life.tpsl.splash

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface ISplashPresenter : BasePresenter<ISplashView> {
}
