/*
 * Presenter for a meeting screen that turns view requests into service calls and reports results
 * back to IMeetingView. Most methods pass themselves to a coroutine factory function and start it
 * with launchUI under the shared job. getUserGeo and getRecordSteps write the same pattern out in
 * place: a blocking RxJava call runs on the common pool through withContextCommonPool, and its
 * response is mapped to a success or fail view callback. Some entry points show a loading message
 * first. The fire-and-forget message submissions run entirely on the common pool and only print
 * failures.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.MeetingService
import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartRequest
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.ShareRoomRequest
import com.evletix.life.tpsl_sdk.service.model.SpeechContentRequest
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.UserLocationRequest
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

import java.util.ArrayList

/**
 * Both services are created once, when the presenter is constructed; in this class the context is
 * used to look up fallback error strings.
 */
class MeetingPresenter(internal val context: Context) : BasePresenterImpl<IMeetingView>(),
    IMeetingPresenter {

    internal val service = ServiceManager.instance.createService(RecordService::class.java)
    internal val meetingService = ServiceManager.instance.createService(MeetingService::class.java)

    override fun init() {
        launchUI(job, initCoroutine(this))
    }

    override fun init(userLocation: UserLocationRequest) {
        launchUI(job, initLocationCoroutine(this, userLocation))
    }

    override fun getUserGeo(roomId: Int, userId: String?) {
        launchUI(job) {
            try {
                // blockingFirst waits for the first emission, so it is wrapped in
                // withContextCommonPool to keep the wait off the UI thread; anything it throws
                // reaches the catch below.
                val response = withContextCommonPool {
                    meetingService.getSpecUserGeo(roomId, userId).blockingFirst()
                }
                // A success flag with null data is treated as a failure, and the !! on the next
                // line relies on this check having just passed.
                if (response.isSuccess && response.data != null) {
                    view.getUserGeoSucc(response.data!!.dataItems)
                } else {
                    view.getUserGeoFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                }
            } catch (ex: Throwable) {
                view.getUserGeoFail(ex.handleException().message)
            }
        }
    }

    override fun getRecordSteps(numbers: ArrayList<String>) {
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    service.getRecordSteps(RequestUtils.createRecordStepsRequest(numbers, true)).blockingFirst()
                }
                // The checks run in this order, so a successful response wins even if other flags
                // are set, and server-busy is reported before token expiry; anything else falls
                // back to the server message or a generic string.
                if (response.isSuccess && response.data != null) {
                    view.getRecordStepsSucc(response.data!!)
                } else if (response.isServerBusy) {
                    view.getRecordStepsFail(context.resources.getString(R.string.server_busy_tpsl))
                } else if (response.isTokenOverDue) {
                    view.getRecordStepsFail(context.resources.getString(R.string.re_login_tpsl))
                } else {
                    view.getRecordStepsFail(response.message ?: context.resources.getString(R.string.data_abnormal_tpsl))
                }
            } catch (ex: Throwable) {
                view.getRecordStepsFail(ex.handleException().message)
            }
        }
    }

    override fun recordFinishNotify(request: RecordNotifyRequest) {
        // The loading message is shown on the calling thread before the coroutine is launched.
        view.showLoading("处理中...")
        launchUI(job, recordFinishNotifyCoroutine(this, request))
    }

    override fun trialFinishNotify(request: TrialNotifyRequest) {
        launchUI(job, trialFinishNotifyCoroutine(this, request))
    }

    override fun uploadLogFile(filePath: String, policyList: ArrayList<String>) {
        // Launched without the presenter's job
        launchUI {
            // The factory's block is invoked directly with this coroutine's scope as its receiver,
            // so it runs inside this launch rather than under job.
            uploadLogFileCoroutine(this@MeetingPresenter, policyList, filePath).invoke(this)
        }
    }

    override fun shareRoom(request: ShareRoomRequest) {
        view.showLoading("加载中...")
        launchUI(job, shareRoomCoroutine(this, request))
    }

    override fun submitSpeechContent(request: SpeechContentRequest) {
        view.showLoading("会议准备中...")
        launchUI(job, submitSpeechContentCoroutine(this, request))
    }

    override fun submitMessage(request: SubmitMessageRequest, showLoading: Boolean) {
        // With showLoading false, no loading message is shown, but the request is still sent the
        // same way.
        if (showLoading) {
            view.showLoading("加载中...")
        }
        launchUI(job, submitMessageCoroutine(this, request))
    }

    override fun submitKickMessage(request: SubmitMessageRequest, userId: String) {
        view.showLoading("加载中...")
        launchUI(job, submitKickMessageCoroutine(this, request, userId))
    }

    override fun submitCustomerSlideMessage(request: SubmitMessageRequest, userId: String) {
        launchUI(job, submitCustomerSlideMessageCoroutine(this, request, userId))
    }

    override fun submitSpeechRecogMessage(request: SubmitMessageRequest) {
        // Runs entirely on the common pool under job; the response is discarded and failures are
        // only printed, so the view gets no callback either way.
        launchCommonPool(job) {
            try {
                meetingService.submitMessage(RequestUtils.createRequest(request)).blockingFirst()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun submitFinishMessage(request: SubmitMessageRequest) {
        // Same call as submitSpeechRecogMessage, but started without job, so it is not tied to the
        // presenter's job.
        launchCommonPool {
            try {
                meetingService.submitMessage(RequestUtils.createRequest(request)).blockingFirst()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun verifyRecordStart(request: MeetingVerifyRecordStartRequest) {
        launchUI(job, verifyRecordStartCoroutine(this, request))
    }

    override fun verifyIdentityCheck(roomId: Int) {
        launchUI(job, verifyIdentityCheckCoroutine(this, roomId))
    }

    /**
     * Blocks until the first emission; callers run it off the UI thread.
     */
    internal fun requestUserGeo(roomId: Int, userId: String) =
        meetingService.getSpecUserGeo(roomId, userId).blockingFirst()
}
