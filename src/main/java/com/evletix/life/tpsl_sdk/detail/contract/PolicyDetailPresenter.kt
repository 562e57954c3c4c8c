/*
 * Presenter for a policy detail screen: each operation either shows loading and hands its
 * arguments plus this presenter to a block function, or runs its own coroutine. Coroutines are
 * launched on the presenter's job and call a service on a common pool, waiting for the first
 * emitted response. Every response is mapped in the same order: success with data, token overdue,
 * server busy, then the server's message or a generic fallback. Thrown errors become view failures
 * through handleException. The four service clients are created once and held for the presenter's
 * lifetime.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.ConfigService
import com.evletix.life.tpsl_sdk.service.MeetingService
import com.evletix.life.tpsl_sdk.service.PolicyDetailService
import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.CreateRoomRequest
import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

/**
 * The context is used only to look up localized failure strings for the view.
 */
class PolicyDetailPresenter(val context: Context) : BasePresenterImpl<IPolicyDetailView>(),
    IPolicyDetailPresenter {

    /**
     * Internal rather than private, so module code given this presenter, such as the block
     * functions, can reach these clients.
     */
    internal val service = ServiceManager.instance.createService(PolicyDetailService::class.java)
    internal val remoteService = ServiceManager.instance.createService(MeetingService::class.java)
    internal val configService = ServiceManager.instance.createService(ConfigService::class.java)
    internal val recordService = ServiceManager.instance.createService(RecordService::class.java)

    /**
     * Extracts each item's busiNum in list order, e.g. items with busiNum A and B give [A, B];
     * both the ids and the original items go to the block.
     */
    override fun loadPolicyDetail(nums: ArrayList<PolicyListItem>, recordType: String, configCodes: String, trial: Boolean) {
        view.showLoading("加载中...")
        val temp = arrayListOf<String>()
        nums.forEach { temp.add(it.busiNum) }
        launchUI(job, loadPolicyDetailBlock(
            this,
            temp,
            trial,
            recordType,
            configCodes,
            nums
        ))
    }

    /**
     * The callers already pass business numbers, so no extraction step is needed before
     * delegating.
     */
    override fun loadMainPolicyDetail(nums: ArrayList<String>, recordType: String, configCodes: String, trial: Boolean) {
        view.showLoading("加载中...")
        launchUI(job, loadMainPolicyDetailBlock(
            this,
            nums,
            trial,
            recordType,
            configCodes
        ))
    }

    /**
     * Shows no loading indicator and hides none, unlike getConfig.
     */
    override fun createRoom(request: CreateRoomRequest) {
        launchUI(job) {
            try {
                // blockingFirst waits off the main thread for the first emitted response; launchUI
                // lets the branches below touch the view.
                val response = withContextCommonPool {
                    remoteService.createRoom(
                        RequestUtils.createRequest(request)
                    ).blockingFirst()
                }

                when {
                    // A success with null data is not treated as success and falls through to the
                    // token, busy and fallback checks.
                    response.isSuccess() && response.data != null -> {
                        view.createRoomSucc(response.data)
                    }
                    response.isTokenOverDue() -> {
                        view.createRoomFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    response.isServerBusy() -> {
                        view.createRoomFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    else -> {
                        // Uses the server message when present; otherwise the generic
                        // data-abnormal string.
                        view.createRoomFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                // Covers network and parsing errors thrown by blockingFirst as well as any from
                // request building.
                view.createRoomFail(handleException(e).message)
            }
        }
    }

    override fun getConfig(nums: ArrayList<PolicyDetailItem>, recordType: String, configCodes: String, trial: Boolean) {
        view.showLoading("加载中...")
        val temp = arrayListOf<String>()
        // Business numbers sit under each item's content; policyNum2Str joins them into the single
        // policy argument.
        nums.forEach { temp.add(it.content.busiNum) }
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    // Agent code and type come from the shared Configs.agentInfo, so it must be
                    // populated before this call.
                    configService.getConfigByPolicy(
                        StringUtils.policyNum2Str(temp),
                        recordType,
                        Configs.agentInfo.agentCode,
                        Configs.agentInfo.agentType,
                        "APP_CONFIG",
                        configCodes,
                        trial
                    ).blockingFirst()
                }
                when {
                    response.isSuccess() && response.data != null -> {
                        view.getConfigSucc(response.data)
                    }
                    response.isTokenOverDue() -> {
                        view.getConfigFail(context.resources.getString(R.string.re_login_tpsl))
                    }
                    response.isServerBusy() -> {
                        view.getConfigFail(context.resources.getString(R.string.server_busy_tpsl))
                    }
                    else -> {
                        view.getConfigFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                    }
                }
            } catch (e: Throwable) {
                view.getConfigFail(handleException(e).message)
            } finally {
                // Runs on success, failure and exception alike, pairing with the showLoading at
                // the start of getConfig.
                view.hideLoading()
            }
        }
    }

    override fun sendSMS(sessionId: String, request: SendSMSRequest, isResend: Boolean) {
        // A resend skips the loading indicator, so only the first send shows it.
        if (!isResend) {
            view.showLoading("加载中")
        }
        launchUI(job, sendSMSBlock(
            this,
            sessionId,
            request
        ))
    }

    /**
     * Verification starts without showing a loading indicator here.
     */
    override fun verifySMS(sessionId: String, request: VerifySMSRequest) {
        launchUI(job, verifySMSBlock(
            this,
            sessionId,
            request
        ))
    }

    /**
     * Loading is shown before the session request block is launched.
     */
    override fun getVerifySession(request: LocalVerifySessionRequest) {
        view.showLoading("加载中")
        launchUI(job, getVerifySessionBlock(
            this,
            request
        ))
    }
    
}
