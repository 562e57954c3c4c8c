/*
 * Loads a policy's detail and its configuration at the same time and hands both to the view, or
 * reports a failure. Inside a UI coroutine tied to the presenter's job, two background tasks each
 * fetch one response and block for its first value. Both are awaited, and loadSucc runs only when
 * both succeeded and carry data.
 */
package com.evletix.life.tpsl_sdk.rectify.fragment.contract

import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.ConfigService
import com.evletix.life.tpsl_sdk.service.PolicyDetailService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.asyncCommonPool
import com.evletix.life.tpsl_sdk.utils.launchUI

class RectifyPolicyDetailPresenter : BasePresenterImpl<RectifyPolicyDetailContract.IRectifyPolicyDetailView>(),
    RectifyPolicyDetailContract.IRectifyPolicyDetailPresenter {

    private  val service= ServiceManager.instance.createService(PolicyDetailService::class.java)
    private  val configService = ServiceManager.instance.createService(ConfigService::class.java)

    override fun loadPolicyDetail(nums:String,recordType:String,configCodes:String) {
        launchUI(job) {

            try {
                // Both tasks start before either is awaited, so the two requests run in parallel
                // and neither waits on the other.
                val taskJob = asyncCommonPool {
                    val useCase = service.getPolicyDetail(RequestUtils.createPolicyDetailRequest(nums))
                    useCase.blockingFirst()
                }
                val taskConfig = asyncCommonPool {
                    val configUseCase = configService.getConfigByPolicy(nums,recordType,Configs.agentInfo.agentCode,Configs.agentInfo.agentType,"APP_CONFIG",configCodes)
                    configUseCase.blockingFirst()
                }

                val taskResponse = taskJob.await()
                val taskConfigResponse = taskConfig.await()
                // If either response failed or lacks data, the view gets loadFail with an empty
                // message.
                if (taskResponse.isSuccess && taskResponse.data != null && taskConfigResponse.isSuccess && taskConfigResponse.data != null) {
                    view.loadSucc(taskResponse.data, taskConfigResponse.data)
                } else {
                    view.loadFail("")
                }

            } catch (e: Throwable) {
                // An exception thrown while awaiting either task ends up here, and its handled
                // message is passed to the view.
                val handledError = handleException(e)

                view.loadFail(handledError.message)
            }

        }
    }
}
