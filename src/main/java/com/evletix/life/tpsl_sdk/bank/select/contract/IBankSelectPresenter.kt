/*
 * Presenter contract for the bank selection screen, with one call that loads banks.
 */
package com.evletix.life.tpsl_sdk.bank.select.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface IBankSelectPresenter : BasePresenter<IBankSelectView> {
    fun getBankList()
}
