/*
 * Runs two backend requests off the UI thread and reports each outcome to the view. Each method
 * starts a coroutine under the shared `job` and makes a blocking Rx call inside
 * `withContextCommonPool`. A response counts as success only when it is successful and carries
 * data; otherwise the view gets the server message or a fallback text, and thrown errors pass
 * through `handleException`.
 */
package com.evletix.life.tpsl_sdk.bank.record.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.service.BankService
import com.evletix.life.tpsl_sdk.bank.service.model.CreateTempPolicyRequest
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.ConfigService
import com.evletix.life.tpsl_sdk.service.PolicyDetailService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * `context` is kept only to read the fallback error string in `loadConfig`.
 */
class BankCreateRecordPresenter(val context: Context) : BasePresenterImpl<IBankCreateRecordView>(), IBankCreateRecordPresenter {
    private val bankService: BankService =
        ServiceManager.instance.createService(BankService::class.java)

    private val policyDetailService: PolicyDetailService =
        ServiceManager.instance.createService(PolicyDetailService::class.java)

    private val configService: ConfigService =
        ServiceManager.instance.createService(ConfigService::class.java)

    override fun createTempPolicy(request: CreateTempPolicyRequest) {
        view.showLoading("加载中...")
        launchUI(job){
            try {
                val response = withContextCommonPool {
                    // `blockingFirst` holds its thread until the first emission, so it is wrapped
                    // in `withContextCommonPool` rather than run directly in the UI block.
                    bankService.createTempPolicy(RequestUtils.createRequest(request)).blockingFirst()
                }

                // A successful response with null `data` is routed to the failure callback,
                // because the success callback needs a non-null payload.
                if (response.isSuccess() && response.data != null){
                    view.createTempPolicySucc(response.data)
                }else{
                    view.createTempPolicyFail(response.message ?: "创建临时保单失败")
                }
            }catch (e: Throwable){
                // Any Throwable, including errors rethrown by `blockingFirst`, is turned into a
                // message before reaching the view.
                view.createTempPolicyFail(e.handleException().message)
            }
        }
    }

    /**
     * Unlike `createTempPolicy`, this shows no loading indicator.
     */
    override fun loadConfig(nums: ArrayList<String>, recordType: String, configCodes: String) {
        launchUI(job){
            try {
                val response = withContextCommonPool {
                    // Agent code and type are read from the global `Configs.agentInfo` when the
                    // call runs, so they must be set before this is called.
                    configService.getConfigByPolicy(StringUtils.policyNum2Str(nums),
                            recordType,
                            Configs.agentInfo.agentCode,
                            Configs.agentInfo.agentType,
                            "APP_CONFIG",
                            configCodes,
                            false).blockingFirst()
                }

                if (response.isSuccess() && response.data != null) {
                    view.loadConfigSucc(response.data)
                } else {
                    view.loadConfigFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                }
            } catch (e: Throwable) {
                view.loadConfigFail(e.handleException().message)
            }
        }
    }
}
