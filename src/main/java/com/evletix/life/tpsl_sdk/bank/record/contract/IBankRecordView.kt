/*
 * Receives the re-record notification result: success, or failure with a displayable message.
 */
package com.evletix.life.tpsl_sdk.bank.record.contract

import com.evletix.life.tpsl_sdk.base.BaseView

interface IBankRecordView : BaseView {

    fun reRecordNotifySucc()

    fun reRecordNotifyFail(message: String)

}
