/*
 * Callbacks through which a create-record screen receives results. Config loading and
 * temporary-policy creation each get a success callback carrying the response and a failure
 * callback carrying a message.
 */
package com.evletix.life.tpsl_sdk.bank.record.contract

import com.evletix.life.tpsl_sdk.bank.service.model.CreateTempPolicyResponse
import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse

interface IBankCreateRecordView : BaseView {

    fun loadConfigFail(message: String)

    fun loadConfigSucc(response: ConfigResponse)

    fun createTempPolicyFail(msg: String)

    fun createTempPolicySucc(response: CreateTempPolicyResponse)

}
