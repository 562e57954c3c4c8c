/*
 * Presenter contract that both MVP bases use: attach binds a view, detach releases it.
 */
package com.evletix.life.tpsl_sdk.base

interface BasePresenter<V> {
    fun attach(view: V)
    fun detach()
}
