/*
 * Declares the presenter contract for loading policy detail by numbers, record type and config
 * codes.
 */
package com.evletix.life.tpsl_sdk.upload.fragment.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface IUploadPolicyDetailPresenter : BasePresenter<IUploadPolicyDetailView> {

    fun loadPolicyDetail(nums: String, recordType: String, configCodes: String)

}
