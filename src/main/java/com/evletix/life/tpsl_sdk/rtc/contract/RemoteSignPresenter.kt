/*
 * Calls the electronic-sign and meeting services for remote signing, and hands each outcome to the
 * attached view as a paired Succ or Fail callback. Every request method follows the same path:
 * launchUI with one of three jobs, the blocking service call inside withContextCommonPool, a check
 * of isSuccess and non-null data, then a view callback. attach must be called first, because view
 * is lateinit. The QR-status and sign-result polls each own a job, so their cancel methods touch
 * only that stream, while cancelAll touches all three.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.ElectronicSignService
import com.evletix.life.tpsl_sdk.service.MeetingService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.QueryMessageRequest
import com.evletix.life.tpsl_sdk.service.model.SignRequest
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageRequest
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

class RemoteSignPresenter : IRemoteSignPresenter {
    /**
     * Every result path reads this, so a request that reaches a view callback before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: IRemoteSignView
    /**
     * Shared by obtainDocument, obtainQRCode, submitMessage and queryDocProgress. cancelAll sets
     * it to null and no method here assigns it again, so calls made after that pass null to
     * launchUI.
     */
    private var job : Job? = Job()
    /**
     * Only checkQRCodeStatus passes this job, and cancelPolling4QRCode replaces it after
     * cancelling.
     */
    private var qrCodeJob : Job? = Job()
    /**
     * Only obtainSignResult passes this job, and cancelPolling4Sign replaces it after cancelling.
     */
    private var signJob : Job? = Job()

    /**
     * Serves the document, QR-code and sign-result calls. remoteService serves submitMessage and
     * queryDocProgress.
     */
    private val service = ServiceManager.instance.createService(ElectronicSignService::class.java)
    private val remoteService = ServiceManager.instance.createService(MeetingService::class.java)

    override fun attach(view: IRemoteSignView) {
        this.view = view
    }


    /**
     * Cancels the shared job and both polling jobs. The polling jobs are replaced with fresh ones;
     * the shared job is left null afterwards.
     */
    override fun cancelAll() {
        job?.cancel()
        job = null
        cancelPolling4QRCode()
        cancelPolling4Sign()
    }

    /**
     * 获取原文档
     */
    override fun obtainDocument(docCategory: String, docNum: String, orgCode: String, agentCode: String, agentType: String, recordType: String, busiNums: String, recordingNo: String) {

        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    // blockingFirst waits for the first emission. It rethrows a stream error and
                    // throws on an empty stream, and either case lands in the catch below.
                    service.obtainDocument(docCategory, docNum, orgCode, agentCode, agentType, recordType, busiNums, recordingNo).blockingFirst()
                }
                // A successful response whose dataItems is null or empty still counts as a
                // failure. The view then gets the server message, or the default text when message
                // is null.
                if(response.isSuccess() && response.data != null &&
                    !response.data!!.dataItems.isNullOrEmpty()){
                    view.obtainDocumentSucc(response.data!!)
                } else {
                    view.obtainDocumentFail(response.message?:"获取文档失败")
                }
            } catch (t: Throwable) {
                view.obtainDocumentFail(t.handleException().message)
            }
        }
    }

    /**
     * 获取二维码参数
     */
    override fun obtainQRCode(request: SignRequest) {
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    // The SignRequest goes through RequestUtils.createRequest before the call,
                    // while the id-based calls pass their strings directly.
                    service.obtainQRCode(RequestUtils.createRequest(request)).blockingFirst()
                }
                if(response.isSuccess() && response.data != null){
                    view.obtainQRCodeSucc(response.data!!)
                } else {
                    view.obtainQRCodeFail(response.message?:"获取二维码失败")
                }
            } catch (t: Throwable) {
                view.obtainQRCodeFail(t.handleException().message)
            }
        }
    }

    /**
     * 轮询查询二维码状态
     */
    override fun checkQRCodeStatus(qrcodeId: String) {
        launchUI(qrCodeJob) {
            try {
                val response = withContextCommonPool {
                    service.checkQRCodeStatus(qrcodeId).blockingFirst()
                }
                if(response.isSuccess() && response.data != null){
                    view.checkQRCodeStatusSucc(response.data!!)
                } else {
                    view.checkQRCodeStatusFail(response.message?:"查询二维码状态失败")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                view.checkQRCodeStatusFail(t.handleException().message)
            }
        }
    }


    /**
     * 轮询查询签字是否完成
     */
    override fun obtainSignResult(docSignId: String) {
        launchUI(signJob) {
            try {
                val response = withContextCommonPool {
                    service.obtainSignResult(docSignId).blockingFirst()
                }
                if(response.isSuccess() && response.data != null){
                    view.obtainSignResultSucc(response.data!!)
                } else {
                    view.obtainSignResultFail(response.message?:"获取签字结果失败")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                view.obtainSignResultFail(t.handleException().message)
            }
        }
    }

    override fun cancelPolling4QRCode() {
        qrCodeJob?.cancel()
        // A cancelled Job stays cancelled, so a fresh one is needed for the next
        // checkQRCodeStatus.
        qrCodeJob = Job()
    }

    override fun cancelPolling4Sign() {
        signJob?.cancel()
        signJob = Job()
    }


    override fun submitMessage(request : SubmitMessageRequest) {
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    remoteService.submitMessage(RequestUtils.createRequest(request)).blockingFirst()
                }
                if(response.isSuccess() && response.data != null){
                    view.submitMessageSucc(response.data!!)
                } else {
                    view.submitMessageFail(response.message?:"推送消息失败")
                }
            } catch (t: Throwable) {
                view.submitMessageFail(t.handleException().message)
            }
        }

    }

    override fun queryDocProgress(request : QueryMessageRequest) {
        launchUI(job) {
            try {
                val response = withContextCommonPool {
                    remoteService.queryDocProgress(RequestUtils.createRequest(request)).blockingFirst()
                }
                if(response.isSuccess() && response.data != null){
                    view.queryDocProgressSucc(response.data!!)
                } else {
                    // This failure callback carries no message, so the view cannot tell a bad
                    // response from a thrown error.
                    view.queryDocProgressFail()
                }
            } catch (t: Throwable) {
                view.queryDocProgressFail()
            }
        }
    }
}
