/*
 * Declares the view callbacks: loadSucc receives the policy detail list together with its config
 * response, and loadFail receives a message.
 */
package com.evletix.life.tpsl_sdk.upload.fragment.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem

interface IUploadPolicyDetailView : BaseView {

    fun loadSucc(list: ArrayList<PolicyDetailItem>, response: ConfigResponse)

    fun loadFail(message: String)

}
