/*
 * Queries the agent information-collection state and reports the outcome to the attached view
 * through its success or failure callback. A failed response, missing data or a thrown exception
 * all lead to the failure callback.
 */
package com.evletix.life.tpsl_sdk.main.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.personalcenter.service.PersonalCenterService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * MainTab 页面的presenter.
 */
class MainTabPresenter(private val context: Context) : BasePresenterImpl<IMainTabView>(), IMainTabPresenter {

    private val personalCenterService = ServiceManager.instance.createService(PersonalCenterService::class.java)

    override fun checkAgentCertiInfoState(agentCode: String, agentType: String) {
        launchUI(job) {
            try {
                // blockingFirst waits for the first emitted response or throws its error, and the
                // catch below turns that error into a failure message.
                val response = withContextCommonPool {
                    personalCenterService.checkAgentCertiInfoState(agentCode, agentType).blockingFirst()
                }
                // A response with isSuccess true but data null still goes to the else branch.
                if (response.isSuccess && response.data != null) {
                    view.checkAgentCertiInfoStateSucc(response.data)
                } else {
                    // The local data_abnormal_tpsl string is used when the server sends no
                    // message.
                    val message = response.message ?: context.resources.getString(R.string.data_abnormal_tpsl)
                    view.checkAgentCertiInfoStateFail(message)
                }
            } catch (e: Exception) {
                view.checkAgentCertiInfoStateFail(e.handleException().message)
            }
        }
    }
}
