/*
 * Loads a policy's detail list and its app configuration, then reports both results to the view
 * together. The presenter creates two service proxies from ServiceManager once. loadPolicyDetail
 * starts both fetches, waits for both, and then gives the view one success or one failure.
 */
package com.evletix.life.tpsl_sdk.upload.fragment.contract

import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.ConfigService
import com.evletix.life.tpsl_sdk.service.PolicyDetailService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.asyncCommonPool
import com.evletix.life.tpsl_sdk.utils.launchUI

class UploadPolicyDetailPresenter : BasePresenterImpl<IUploadPolicyDetailView>(),
    IUploadPolicyDetailPresenter {

    val service: PolicyDetailService =
        ServiceManager.instance.createService(PolicyDetailService::class.java)

    val configService: ConfigService =
        ServiceManager.instance.createService(ConfigService::class.java)

    override fun loadPolicyDetail(nums: String, recordType: String, configCodes: String) {
        launchUI(job) {
            try {
                // Both fetches are started before either is awaited, so the config call does not
                // wait for the detail call to finish. blockingFirst waits for the first response
                // each Observable emits.
                val asyncDetailDeferred = asyncCommonPool {
                    val request = RequestUtils.createPolicyDetailRequest(nums)
                    service.getPolicyDetail(request).blockingFirst()
                }

                val asyncConfigDeferred = asyncCommonPool {
                    configService.getConfigByPolicy(
                        nums,
                        recordType,
                        Configs.agentInfo.agentCode,
                        Configs.agentInfo.agentType,
                        "APP_CONFIG",
                        configCodes
                    ).blockingFirst()
                }

                val detailResponse = asyncDetailDeferred.await()
                val configResponse = asyncConfigDeferred.await()

                // Success needs both calls to succeed with data; otherwise neither result reaches
                // the view, so it never sees a partial load.
                if (detailResponse.isSuccess
                    && detailResponse.data != null
                    && configResponse.isSuccess
                    && configResponse.data != null
                ) {
                    view.loadSucc(detailResponse.data, configResponse.data)
                } else {
                    view.loadFail("")
                }
            } catch (throwable: Throwable) {
                // Anything thrown in this block, including by the awaits, is mapped by
                // handleException, and its message goes to loadFail.
                val exception =
                    handleException(throwable)
                view.loadFail(exception.message)
            }
        }

    }

}
