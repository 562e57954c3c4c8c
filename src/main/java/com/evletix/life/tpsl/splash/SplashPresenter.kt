/*
 * Splash presenter adding no behaviour beyond BasePresenterImpl bound to ISplashView.
 */
package com.evletix.life.tpsl.splash

import android.content.Context

import com.evletix.life.tpsl_sdk.base.BasePresenterImpl

class SplashPresenter(private val context: Context) : BasePresenterImpl<ISplashView>(), ISplashPresenter {

}
