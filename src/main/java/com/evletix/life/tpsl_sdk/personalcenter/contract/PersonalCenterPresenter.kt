/*
 * Fetches and deletes an agent's certificate records through PersonalCenterService and reports
 * each outcome to the view. Both methods follow the same path: show loading, start a coroutine
 * with launchUI on the base class's job, run the blocking service call inside
 * withContextCommonPool, then call the view's success or failure callback. Hiding the loading
 * indicator sits in a finally block, so it runs on every path.
 */
package com.evletix.life.tpsl_sdk.personalcenter.contract

import android.content.Context
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.personalcenter.service.PersonalCenterService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * 个人中心业务实现
 *
 */
class PersonalCenterPresenter(val context: Context) : BasePresenterImpl<IPersonalCenterView>(),IPersonalCenterPresenter {


    /**
     * Created once per presenter through ServiceManager and shared by both methods.
     */
    val personalCenterService:PersonalCenterService = ServiceManager.instance.createService(PersonalCenterService::class.java)

    override fun getAgentCertiInfoFromTpsl(agentCode: String, agentType: String, certiTypes: String?) {
        view.showLoading("加载中")
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    // blockingFirst blocks its thread until the first emitted response, which is
                    // why it sits inside withContextCommonPool rather than directly in the
                    // launchUI block.
                    personalCenterService.getAgentCertiInfoFromTpsl(agentCode, agentType, certiTypes).blockingFirst()
                }
                // Success needs both the flag and non-null data, so a successful response with
                // null data goes to the failure callback, with the server message or the fallback
                // string.
                if (response.isSuccess && response.data != null) {
                    view.getAgentCertiInfoFromTpslSucc(response.data!!)
                } else {
                    view.getAgentCertiInfoFromTpslFail(
                        response.message ?: context.resources.getString(R.string.data_abnormal_tpsl)
                    )
                }
            }catch (e:Exception){
                // Exceptions thrown by the request itself are turned by handleException into a
                // message for the same failure callback.
                view.getAgentCertiInfoFromTpslFail(e.handleException().message)
            }finally {
                view.hideLoading()
            }
        }
    }

    override fun deletAgentCerti(agentCode: String, agentType: String, certiType: Int) {
        view.showLoading("加载中")
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    personalCenterService.deletAgentCerti(agentCode, agentType, certiType).blockingFirst()
                }
                // Non-null data is still required here, although the success callback receives
                // none of it.
                if (response.isSuccess && response.data != null) {
                    view.deletAgentCertiSucc()
                } else {
                    view.deletAgentCertiFail(
                        response.message ?: context.resources.getString(R.string.data_abnormal_tpsl)
                    )
                }
            }catch (e:Exception){
                view.deletAgentCertiFail(e.handleException().message)
            }finally {
                // Runs after success, failure or exception alike, balancing the showLoading call
                // before launchUI.
                view.hideLoading()
            }
        }
    }
}
