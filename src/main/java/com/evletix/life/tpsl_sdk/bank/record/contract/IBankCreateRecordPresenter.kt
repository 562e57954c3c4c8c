/*
 * Presenter contract for creating a record: loading configuration from nums, a record type and
 * config codes, and creating a temporary policy.
 */
package com.evletix.life.tpsl_sdk.bank.record.contract

import com.evletix.life.tpsl_sdk.bank.service.model.CreateTempPolicyRequest
import com.evletix.life.tpsl_sdk.base.BasePresenter

import java.util.ArrayList

interface IBankCreateRecordPresenter : BasePresenter<IBankCreateRecordView> {

    fun loadConfig(nums: ArrayList<String>, recordType: String, configCodes: String)

    fun createTempPolicy(request: CreateTempPolicyRequest)

}
