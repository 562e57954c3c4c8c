package com.evletix.life.tpsl_sdk.rtc

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.extensions.bringToFrontWithVisibility
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.record.download.DownloadManager
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.message.ControlMessageBody
import com.evletix.life.tpsl_sdk.rtc.message.MessageManager
import com.evletix.life.tpsl_sdk.rtc.model.entity.MemberEntity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingCallback
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.share.WeChatManager
import com.evletix.life.tpsl_sdk.rtc.ui.MeetingMemberLayout
import com.evletix.life.tpsl_sdk.rtc.ui.MeetingVideoView
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.rtc.ui.ScrollRelativeLayout
import com.evletix.life.tpsl_sdk.service.model.ShareRoomResponse
import com.evletix.life.tpsl_sdk.service.model.SignedDocs
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageResponse
import com.evletix.life.tpsl_sdk.trial.TrialActivity
import com.tencent.liteav.audio.TXAudioEffectManager
import com.tencent.trtc.TRTCCloudDef

class MeetingActivity : BaseMVPActivity<IMeetingView, IMeetingPresenter>(), IMeetingView,
        TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener, OnDownloadListener, AITask.CallBack {

    private var roomId: Int = 0
    private lateinit var userId: String
    private var messageType: String = ""
    private var trtcMeeting: TRTCMeeting? = null
    private var musicId = 0
    private lateinit var audioUrls: ArrayList<String>
    private lateinit var audioPath: String
    private var remoteSignView: RemoteSignView? = null
    private lateinit var stepItems: ArrayList<StepItem>
    /**
     * Step start and speech finish times are passed into each PreviewResult.
     */
    private var stepStartTime = 0
    private var speechFinishTime = 0
    private var isSigning = false
    private var recordFinishNotifySucc = false

    private lateinit var mainHandler: Handler

    private val electronicNextStepRunnable = Runnable {
        // Also clears any other pending copies left by repeated scans, so the step advances only
        // once.
        mainHandler.removeCallbacks(electronicNextStepRunnable)
        showNextStep(false)
    }

    private var currentStep = -1

    private var isTinyWindow = false

    override fun recordFinishNotifyFail(message: String) {
        showMessage(message)
        recordFinishNotifySucc = false
        showNextStep(true)
    }

    override fun trialFinishNotifySucc() {
        // The finish control message is submitted before leaving. CLEAR_TOP drops any activities
        // above an existing TrialActivity.
        val finishRequest = MessageManager.instance.createMessageRequest(ControlMessageBody(3), "control")
        presenter.submitFinishMessage(finishRequest)
        val intent = Intent(this, TrialActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun trialFinishNotifyFail(message: String) {
        showMessage(message)
        recordFinishNotifySucc = false
        showNextStep(true)
    }

    override fun onClose() {
        showWarningDialog()
    }

    override fun onQRCodeScanned(bitmap: Bitmap, showNextStep: Boolean) {
        showTextureViewAnim(false)
        bringTop2Front()
        if (showNextStep) {
            // Advances to the next step automatically after 30 s unless onSigned or onNext removes
            // the runnable first.
            mainHandler.postDelayed(electronicNextStepRunnable, 30000)
        }
        val ivQRCode = findViewById<ImageView>(R.id.iv_qrcode_tpsl)
        ivQRCode.setImageBitmap(bitmap)
        val rescan = findViewById<TextView>(R.id.tv_qrcode_rescan_tpsl)
        rescan.bringToFrontWithVisibility()
        rescan.setOnClickListener {
            val qrlayout = findViewById<LinearLayout>(R.id.ll_qr_code_tpsl)
            qrlayout.bringToFrontWithVisibility(qrlayout.visibility == View.GONE)
        }
    }

    override fun onSigned() {
        showElectronicNextStep(false)
        mainHandler.removeCallbacks(electronicNextStepRunnable)
        val rescan = findViewById<TextView>(R.id.tv_qrcode_rescan_tpsl)
        rescan.bringToFrontWithVisibility(false)
        val qrlayout = findViewById<LinearLayout>(R.id.ll_qr_code_tpsl)
        qrlayout.bringToFrontWithVisibility(false)
        remoteSignView?.bringToFront()
        findViewById<ScrollRelativeLayout>(R.id.rl_meeting_tpsl).bringToFront()
        showTextureViewAnim()
    }

    override fun onNext(success: Boolean, needDocSign: Boolean, failReason: String?, signedDocs: ArrayList<SignedDocs>?, isSigning: Boolean) {
        // Stored so later flow can tell whether signing is still in progress.
        this.isSigning = isSigning
        val rescan = findViewById<TextView>(R.id.tv_qrcode_rescan_tpsl)
        rescan.bringToFrontWithVisibility(false)
        val qrlayout = findViewById<LinearLayout>(R.id.ll_qr_code_tpsl)
        qrlayout.bringToFrontWithVisibility(false)
        showElectronicNextStep(false)
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(remoteSignView)
        remoteSignView = null
        mainHandler.removeCallbacks(electronicNextStepRunnable)

        // 自读且有doc， 则文档已经show
        val isDocShow = if (currentStep + 1 < stepItems.size && isSelfRead()) {
            stepItems[currentStep + 1].docShow != null
        } else {
            false
        }

        // The speech panel is raised only when no document is already on screen for the next step.
        if (!isDocShow) {
            showTextureViewAnim(false)
            findViewById<RelativeLayout>(R.id.rl_speech_tpsl).showVisibility()
            findViewById<RelativeLayout>(R.id.rl_speech_tpsl).bringToFront()
            bringTop2Front()
        }
        // Requires currentStep to have moved past its initial -1; otherwise this index throws.
        val item = stepItems[currentStep]
        onRecognitionResult(PreviewResult(
                item.stepID, item.stepName, stepStartTime, speechFinishTime, true,
                success, null, success, needDocSign, failReason, signedDocs
        ))
        endSteps()
    }

    private var memberList: ArrayList<MemberEntity> = ArrayList()
    private var memberMap: HashMap<String, MemberEntity> = HashMap()
    private var customerSlide = false
    private var kickoutUserId: String? = null

    /**
     * 创建进入会议
     */
    private fun createOrEnterMeeting() {
        trtcMeeting = TRTCMeeting.sharedInstance(this)
        // The local user must be added first, because memberList[0] is used below as the local
        // camera preview target.
        addMember(userId, true, false, false)
        trtcMeeting?.let {
            it.setDelegate(this@MeetingActivity)
            it.createMeeting(roomId, object : TRTCMeetingCallback.ActionCallback {
                override fun onCallback(code: Int, msg: String?) {
                    // A failure with no message is not shown.
                    if (code != 0 && msg != null) {
                        showMessage(msg)
                    }
                }
            })

            val params = TRTCCloudDef.TRTCAudioFrameCallbackFormat()
            // 16000 Hz mono with 320 samples per call gives one audio frame callback every 20 ms.
            params.sampleRate = 16000
            params.channel = 1
            params.samplesPerCall = 320

            if (it.setAudioFrameCallbackFormat(params) != 0) {
                showMessage("设置音频参数失败")
                // If the frame format is rejected, the meeting stays created, but the microphone,
                // camera, speaker and audio evaluation are never started.
                return@let
            }

            it.setAudioQuality(2)
            it.startMicrophone()
            // Relies on memberList[0] being the self member added at the start of this method.
            it.startCameraPreview(true, memberList[0].meetingVideoView.localPreviewView)
            it.setSpeaker(true)
            it.enableAudioEvaluation(true)
        }

        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).setActionListener(object : MeetingMemberLayout.ActionListener {
            override fun onDeleteMember(userId: String) {
                Log.d("meeting_activity", "onDeleteMember: $userId")
                kickoutUserId = userId
                showKickoutDialog()
            }

            override fun onTransferAuthority(userId: String) {
                // A transfer is sent only in customer-slide mode, in the tiny window, and to a
                // user other than the current one. That member's button stays disabled until the
                // request resolves.
                if (customerSlide && isTinyWindow && currentSlideUserId != userId) {
                    findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).setClickable(userId, false)
                    val request = MessageManager.instance.createMessageRequest(ControlMessageBody(8, userId), "control")
                    presenter.submitCustomerSlideMessage(request, userId)
                }
            }
        })
    }

    private fun addMember(userId: String, isSelf: Boolean = false, showDeleteIcon: Boolean, showAuthorityIcon: Boolean) {
        val meetingVideoView = MeetingVideoView(this)
        meetingVideoView.setSelfView(isSelf)

        val member = MemberEntity(userId, userId, false, false, meetingVideoView)

        memberList.add(member)
        memberMap[userId] = member
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).addMember(member, showDeleteIcon, showAuthorityIcon)
        meetingVideoView.refreshParent()
    }

    private fun removeMember(userId: String): Boolean {
        val member = memberMap[userId]
        // An unknown id gives a null lookup, so remove returns false; the layout removal still
        // runs.
        val removed = memberList.remove(member)
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).removeMember(userId)
        return removed
    }

    private fun startPlayMusic(path: String) {
        val musicParam = TXAudioEffectManager.AudioMusicParam(musicId, path)
        musicParam.publish = true
        trtcMeeting?.startPlayMusic(musicParam)
    }

    private fun downloadAudio(url: String) {
        // A millisecond timestamp names each file, so repeated downloads write to separate files.
        DownloadManager.instance.download(url, "$audioPath/${System.currentTimeMillis()}.mp3", this)
    }

    override fun onDownloadFinish(filePath: String) {
        // Posting keeps playback start and the failure dialog on the main looper, whatever thread
        // the download reports on.
        mainHandler.post {
            startPlayMusic(filePath)
        }
    }

    override fun onDownloadFail(errorMessage: String, url: String) {
        mainHandler.post {
            showAudioDownloadFailDialog(url)
        }
    }

    override fun shareRoomSucc(response: ShareRoomResponse) {
        if (!WeChatManager.instance.shareMiniProgramme(
                        response.userName,
                        response.miniProgramType,
                        response.path,
                        response.webpageUrl,
                        response.title,
                        response.desc,
                        response.withShareTicket,
                        response.byteArray!!
                )
        ) {
            shareRoomFail("微信分享失败")
        }
    }

    override fun shareRoomFail(message: String) {
        showMessage(message)
    }

    @RequiresApi(21)
    override fun submitSpeechContentSucc() {
        startRecording()
    }

    override fun submitSpeechContentFail(message: String) {
        val btnStart = findViewById<TextView>(R.id.tv_start_record_tpsl)
        btnStart.setClickState(true)
        showMessage(message)
    }

    override fun submitMessageSucc(response: SubmitMessageResponse) {
        when (response.msgType) {
            "sr" -> startSpeechRecognitionTask()
            "talk" -> {
                // Reduces to "not self-read and isRead_2 set": only then is the step's audio
                // downloaded and played. Every other case starts the task directly.
                if (!isSelfRead() && (isSelfRead() || stepItems[currentStep].isRead_2)) {
                    if (response.audioUrls.isNullOrEmpty()) {
                        showMessage("话术播放路径为null")
                        return
                    }

                    audioUrls = response.audioUrls
                    downloadAudio(audioUrls[0])
                } else {
                    startTask()
                }
            }
            "control" -> {

            }
        }
    }

    override fun submitMessageFail(message: String) {
        // Only "sr" and "talk" failures show a dialog; other message types fail silently.
        when (messageType) {
            "sr", "talk" -> {
                showMessageExceptionDialog()
            }
        }
    }

    override fun submitKickMessageSucc(response: SubmitMessageResponse, userId: String) {
        onUserLeaveRoom(userId)
    }

    companion object {
        /**
         * Shared by every instance for the life of the process.
         */
        var msgId = 0
    }
}
