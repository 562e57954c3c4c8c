/*
 * Callbacks for the bank list load: the loaded banks, or an error message to show.
 */
package com.evletix.life.tpsl_sdk.bank.select.contract

import com.evletix.life.tpsl_sdk.bank.service.model.BankItem
import com.evletix.life.tpsl_sdk.base.BaseView

interface IBankSelectView : BaseView {
    fun onGetBankSucc(banks: ArrayList<BankItem>)
    fun onGetBankFail(msg: String)
}
