/*
 * Runs the face verification step. It shows a guide, opens a recording screen for a face video,
 * checks the returned file, asks before uploading it, and hands the upload to the presenter. The
 * presenter reports back through the IFaceVerifyView callbacks. On success the flow moves to a
 * local recording screen or to a video meeting, depending on the local_record extra. On failure a
 * fail view offers retry or SMS verification. Each content view is stacked in one FrameLayout,
 * added and removed as the steps change.
 */
package com.evletix.life.tpsl_sdk.faceverify

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.VideoUploadDialog
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.extensions.toMB
import com.evletix.life.tpsl_sdk.faceverify.contract.FaceVerifyPresenter
import com.evletix.life.tpsl_sdk.faceverify.contract.IFaceVerifyPresenter
import com.evletix.life.tpsl_sdk.faceverify.contract.IFaceVerifyView
import com.evletix.life.tpsl_sdk.faceverify.record.FaceVerifyRecordActivity
import com.evletix.life.tpsl_sdk.faceverify.ui.FaceVerifyFailView
import com.evletix.life.tpsl_sdk.faceverify.ui.FaceVerifyGuideView
import com.evletix.life.tpsl_sdk.faceverify.ui.FaceVerifyRecordStandardView
import com.evletix.life.tpsl_sdk.faceverify.ui.FaceVerifyWaitingView
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.rtc.MeetingActivity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingCallback
import com.evletix.life.tpsl_sdk.service.model.QRCode
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifyAgent
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSResponse
import com.evletix.life.tpsl_sdk.utils.LocationUtils
import com.evletix.life.tpsl_sdk.utils.RequestCode
import com.google.gson.Gson

import java.io.File

/**
 * Serves as the presenter's view and as the listener for the guide, record-standard and fail
 * views, so every user action and every server result arrives in one of its methods.
 */
class FaceVerifyActivity : BaseMVPActivity<IFaceVerifyView, IFaceVerifyPresenter>(),
    IFaceVerifyView, FaceVerifyGuideView.OnFaceVerifyGuideActionListener,
    FaceVerifyRecordStandardView.OnRecordStandardActionListener,
    FaceVerifyFailView.OnFaceVerifyFailActionListener {
    /**
     * These fields are read once in onCreate and passed unchanged to RecordActivity or
     * MeetingActivity; this screen does not otherwise use them.
     */
    private lateinit var policyNumList: ArrayList<String>
    private lateinit var dirPath : String
    private lateinit var from : String
    private lateinit var pageFrom : String
    private lateinit var roles : ArrayList<RoleEntity>
    private lateinit var scanDateTime : String
    private lateinit var appntName : String
    private lateinit var recordType: String
    /**
     * Assigned only in onActivityResult after the recorded file is found to exist. verifyFace
     * reads it, and verifyFace is reachable only from the upload dialog shown after that
     * assignment.
     */
    private lateinit var filePath : String
    private lateinit var faceVerifyGuideView: FaceVerifyGuideView
    /**
     * Created in verifyFace and removed in verifyFaceFail, which relies on verifyFace having run
     * first.
     */
    private lateinit var faceVerifyWaitingView: FaceVerifyWaitingView
    private lateinit var faceVerifyRecordStandardView: FaceVerifyRecordStandardView
    private lateinit var faceVerifyFailView: FaceVerifyFailView
    /**
     * Built on the first successful SMS send and reused for every later send, so its builder
     * listeners are set only once.
     */
    private var smsVerifyDialog: SmsVerifyDialog? = null

    private var appntGender : Int = 0
    private var appntBirthDay: String? = null
    /**
     * Room size and userId serve only the meeting route; userId also goes into the meeting login.
     */
    private var roomId : Int = 0
    private var roomMaxUserNum: Int = 0
    private var userId: String? = null
    private var userDocSliding: Boolean = false
    private var docShowConfig: String? = null
    private var watermarkConfig: String? = null
    private var forceReadConfig: String? = null
    private var speechShowConfig: String? = null
    private var sessionId: String? = null
    /**
     * Serialized to JSON for the face upload, embedded in both SMS requests, and its cellphone is
     * shown in the SMS dialog. sendSMS and SMS verification stop with a message when it is null.
     */
    private var verifyAgent : VerifyAgent? = null
    private var appntInsuredVerifyQrcode: QRCode? = null

    /**
     * The value "pending" makes back navigation return to MainTabActivity; any other value,
     * including the default, uses normal back handling.
     */
    private var faceFrom: String = "default"
    /**
     * Handed to the fail view through setSMSAvailable.
     */
    private var smsVerifyAvailable = false

    private var agentName: String? = null
    private var agentPhone: String? = null

    /**
     * Selects the route after verification: true opens RecordActivity, false logs into the meeting
     * first.
     */
    private var localRecord = false

    // 腾讯云连音视频
    private var sdkAppId : Int = 0
    /**
     * Used together with sdkAppId and userId only for the meeting login in toMeeting.
     */
    private var userSign : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_face_verify_activity_tpsl)

        policyNumList = intent.getStringArrayListExtra("policy_num_list")
        dirPath = intent.getStringExtra("dir_path")
        // from, page_from and face_from fall back to "default" when absent; the other string
        // extras are stored exactly as given.
        from = intent.getStringExtra("from") ?: "default"
        pageFrom = intent.getStringExtra("page_from") ?: "default"
        roles = intent.getParcelableArrayListExtra<RoleEntity>("id_num")
        scanDateTime = intent.getStringExtra("scan_date_time")
        appntName = intent.getStringExtra("applicant_name")
        appntGender = intent.getIntExtra("applicant_gender", 0)
        appntBirthDay = intent.getStringExtra("applicant_birthday")
        recordType = intent.getStringExtra("record_type")
        roomId = intent.getIntExtra("roomId", 0)
        roomMaxUserNum = intent.getIntExtra("room_max_user_num", 0)
        userId = intent.getStringExtra("userId")
        userDocSliding = intent.getBooleanExtra("customer_slide", false)
        docShowConfig = intent.getStringExtra("docShow_config")
        watermarkConfig = intent.getStringExtra("watermark_config")
        forceReadConfig = intent.getStringExtra("force_read_config")
        speechShowConfig = intent.getStringExtra("speechShow_config")
        sessionId = intent.getStringExtra("session_id")
        verifyAgent = intent.getParcelableExtra<VerifyAgent>("verify_agent")
        appntInsuredVerifyQrcode = intent.getParcelableExtra("appnt_insured_verify")
        faceFrom = intent.getStringExtra("face_from") ?: "default"
        smsVerifyAvailable = intent.getBooleanExtra("sms_available",false)
        localRecord = intent.getBooleanExtra("local_record", false)

        sdkAppId = intent.getIntExtra("sdk_appid",0)
        userSign = intent.getStringExtra("user_sign")
        agentName = intent.getStringExtra("agent_name")
        agentPhone = intent.getStringExtra("agent_phone")
        // The views are built only after all extras have been read.
        initWidget()
    }

    /**
     * Sets up the toolbar, then adds the guide as the first content layer.
     */
    private fun initWidget() {
        initToolBar()
        toFaceVerifyGuide()
    }

    private fun initToolBar() {
        val iv_back = findViewById<ImageView>(R.id.iv_back_tpsl)
        iv_back.setOnClickListener {
            // Routed through onBackPressed so that the "pending" handling applies to the toolbar
            // button as well.
            onBackPressed()
        }

        val iv_center = findViewById<ImageView>(R.id.iv_center_tpsl)
        // Only the title is visible; the center and right icons are hidden.
        iv_center.showVisibility(false)

        val tv_title = findViewById<TextView>(R.id.tv_title_tpsl)
        tv_title.showVisibility()
        tv_title.text = "人脸认证"

        val iv_right = findViewById<ImageView>(R.id.iv_right_tpsl)
        iv_right.showVisibility(false)
    }

    override fun createPresenter(): IFaceVerifyPresenter {
        return FaceVerifyPresenter(this)
    }

    private fun toFaceVerifyGuide() {
        // The guide stays at the bottom of the content frame; later views are added on top of it.
        faceVerifyGuideView = FaceVerifyGuideView(this)
        faceVerifyGuideView.setOnFaceVerifyGuideActionListener(this)
        findViewById<FrameLayout>(R.id.fl_content_tpsl).addView(faceVerifyGuideView, MATCH_PARENT)
    }

    /**
     * The message shows the file length converted by toMB. Confirming starts verifyFace.
     * Cancelling does nothing, which leaves the current view in place so the user can record
     * again.
     */
    private fun showVideoUploadDialog(fileLength: Long) {
        val videoUploadDialog = VideoUploadDialog.Builder().apply {
            setContext(this@FaceVerifyActivity)
            setMessage("视频大约"+ fileLength.toMB() +"Mb，在移动网络环境下上传会产生有机流量，确认继续？")
            setOnConfirmListener {
                verifyFace()
            }
            setOnCancelListener {
            }
        }.build()
        videoUploadDialog.setCanceledOnTouchOutside(false)
        videoUploadDialog.show()
    }


    private fun verifyFace() {
        // Without a session id, no waiting view is added and nothing is sent; only a message is
        // shown.
        val sessionId : String = this.sessionId ?: run {
            showMessage("参数为空")
            return
        }
        // Location may be null, in which case null latitude and longitude are passed to the
        // presenter.
        val location = LocationUtils.getLocation(applicationContext)
        // Layered over the current content until verifyFaceFail removes it or success leaves the
        // screen.
        faceVerifyWaitingView = FaceVerifyWaitingView(this)
        findViewById<FrameLayout>(R.id.fl_content_tpsl).addView(faceVerifyWaitingView, MATCH_PARENT)
        // Gson writes the JSON text null when verifyAgent is null.
        val jsonStr = Gson().toJson(verifyAgent)
        presenter.verifyFace(sessionId, jsonStr, filePath, location?.latitude, location?.longitude)
    }

    /**
     * isResend is passed through to the presenter; the SMS dialog's resend action calls this with
     * true.
     */
    private fun sendSMS(isResend : Boolean = false) {
        val sessionId = this.sessionId
        val verifyAgent = this.verifyAgent
        if (sessionId == null || verifyAgent == null) {
            showMessage("参数为空")
            return
        }
        // callId is the current time in milliseconds, written as a decimal string.
        val callId =System.currentTimeMillis().toString()
        presenter.sendSMS(sessionId, SendSMSRequest(callId, verifyAgent), isResend)
    }

    private fun toRecord() {
        // Unlike the meeting route, this forwards appnt_insured_verify and session_id but no room
        // or user settings. It does not finish this activity; its callers do.
        val intent = Intent(this, RecordActivity::class.java)
        intent.putStringArrayListExtra("policy_num_list", policyNumList)
        intent.putExtra("dir_path", dirPath)
        intent.putExtra("from", from)
        intent.putParcelableArrayListExtra("id_num",roles)
        intent.putExtra("scan_date_time", scanDateTime)
        intent.putExtra("page_from", pageFrom)
        intent.putExtra("applicant_name", appntName)
        intent.putExtra("applicant_gender", appntGender)
        intent.putExtra("record_type", recordType)
        intent.putExtra("docShow_config", docShowConfig)
        intent.putExtra("speechShow_config",speechShowConfig)
        intent.putExtra("watermark_config", watermarkConfig)
        intent.putExtra("force_read_config",forceReadConfig)
        intent.putExtra("appnt_insured_verify", appntInsuredVerifyQrcode)
        intent.putExtra("session_id", sessionId)
        intent.putExtra("applicant_birthday", appntBirthDay)
        startActivity(intent)
    }

    private fun toMeeting() {
        // Logs in first. Only result code 0 opens MeetingActivity and finishes this screen. Any
        // other code shows the returned message and keeps this screen open, so the user can try
        // again.
        TRTCMeeting.sharedInstance(this).login(sdkAppId, userId, userSign, object : TRTCMeetingCallback.ActionCallback {
            override fun onCallback(code: Int, msg: String) {
                if (code == 0) {
                    val intent = Intent(this@FaceVerifyActivity, MeetingActivity::class.java)
                    intent.putStringArrayListExtra("policy_num_list", policyNumList)
                    intent.putExtra("dir_path", dirPath)
                    intent.putExtra("from", from)
                    intent.putExtra("page_from", pageFrom)
                    intent.putParcelableArrayListExtra("id_num",roles)
                    intent.putExtra("scan_date_time", scanDateTime)
                    intent.putExtra("applicant_name", appntName)
                    intent.putExtra("applicant_gender", appntGender)
                    intent.putExtra("record_type", recordType)
                    intent.putExtra("roomId",roomId)
                    intent.putExtra("room_max_user_num",roomMaxUserNum)
                    intent.putExtra("userId",userId)
                    intent.putExtra("customer_slide",userDocSliding)
                    intent.putExtra("docShow_config",docShowConfig)
                    intent.putExtra("speechShow_config",speechShowConfig)
                    intent.putExtra("watermark_config",watermarkConfig)
                    intent.putExtra("force_read_config",forceReadConfig)
                    intent.putExtra("applicant_birthday", appntBirthDay)
                    startActivity(intent)
                    finish()
                } else {
                    showMessage("会议进入失败: "+ msg)
                }
            }
        })
    }

    private fun startRecord() {
        // Shared by face success and SMS success, so both lead to the same next step.
        if (localRecord) {
            toRecord()
        } else {
            toMeeting()
        }
    }

    /**
     * Success starts the next step and finishes this activity once that step has opened, so back
     * navigation does not return to verification.
     */
    override fun verifyFaceSucc() {
        startRecord()
        // On the meeting route, finishing happens inside toMeeting's login callback instead,
        // because the meeting only opens after a successful login.
        if (localRecord) finish()
    }

    override fun verifyFaceFail(message: String) {
        // Swaps the waiting view for the fail view; the views beneath stay in the frame.
        findViewById<FrameLayout>(R.id.fl_content_tpsl).removeView(faceVerifyWaitingView)
        faceVerifyFailView = FaceVerifyFailView(this)
        faceVerifyFailView.setSMSAvailable(smsVerifyAvailable)
        faceVerifyFailView.setOnFaceVerifyListener(this)
        findViewById<FrameLayout>(R.id.fl_content_tpsl).addView(faceVerifyFailView, MATCH_PARENT)
    }

    override fun onRetryListener() {
        // Retry goes straight back to recording; a new result starts the check-and-upload path
        // again.
        onStartFaceVerify()
    }
    override fun onSkipListener() {

    }
    override fun onSendSmsListener() {
        sendSMS()
    }

    override fun sendSMSSucc() {
        // Building only when null keeps a single dialog instance, so a resend shows the same
        // dialog instead of creating a second one.
        if (smsVerifyDialog == null) {
            smsVerifyDialog = SmsVerifyDialog.Builder().apply {
                setContext(this@FaceVerifyActivity)
                setPhoneNum(verifyAgent?.cellphone)
                setOnResendSmsListener {
                    sendSMS(true)
                }
                setOnVerifySuccListener {
                    // Same routing as verifyFaceSucc, used when SMS verification replaces the face
                    // check.
                    startRecord()
                    if (localRecord) finish()
                }
                // The listener receives the entered value as it. Location and callId are gathered
                // the same way as in verifyFace and sendSMS.
                setOnVerifyListener {
                    val sessionId = this@FaceVerifyActivity.sessionId
                    val verifyAgent = this@FaceVerifyActivity.verifyAgent
                    if (sessionId == null || verifyAgent == null) {
                        showMessage("参数为空")
                    } else {
                        val location = LocationUtils.getLocation(applicationContext)
                        val callId = System.currentTimeMillis().toString()
                        val request =
                            VerifySMSRequest(it, callId, verifyAgent, location?.latitude, location?.longitude)
                        presenter.verifySMS(sessionId, request)
                    }
                }
            }.build()
        }
        // The show and dismiss listeners forward to the dialog's own onShow and onDismiss. They
        // are reassigned on every successful send, replacing the earlier ones.
        smsVerifyDialog?.apply {
            setCanceledOnTouchOutside(false)
            setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(dialog: DialogInterface) {
                    this@apply.onShow()
                }
            })
            setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    this@apply.onDismiss()
                }
            })
            show()
        }
    }

    override fun sendSMSFail(message: String) {
        showMessage(message)
    }

    override fun verifySMSSucc(response: VerifySMSResponse) {
        // The outcome is passed to the dialog rather than acted on here.
        smsVerifyDialog?.onVerifySuccess()
    }

    override fun verifySMSFail(message: String) {
        smsVerifyDialog?.onVerifyFail()
    }

    override fun onStartFaceVerify() {
        // Launched from the guide and from retry; the result arrives in onActivityResult under
        // RequestCode.FACE_VERIFY_RECORD.
        val intent = Intent(this, FaceVerifyRecordActivity::class.java)
        // Agent name and phone are the only extras the recording screen receives.
        intent.putExtra("agent_name", agentName)
        intent.putExtra("agent_phone", agentPhone)
        startActivityForResult(intent, RequestCode.FACE_VERIFY_RECORD)
    }

    override fun onBrowseRecordStandard() {
        // The standard view is laid over the current content, and the title changes while it is
        // shown.
        findViewById<TextView>(R.id.tv_title_tpsl).text = "视频录制规范"
        faceVerifyRecordStandardView = FaceVerifyRecordStandardView(this)
        faceVerifyRecordStandardView.setOnRecordStandardActionListener(this)
        findViewById<FrameLayout>(R.id.fl_content_tpsl).addView(faceVerifyRecordStandardView, MATCH_PARENT)
    }

    override fun onRecordStandardConfirm() {
        // Removes the overlay and restores the title that initToolBar set.
        findViewById<FrameLayout>(R.id.fl_content_tpsl).removeView(faceVerifyRecordStandardView)
        findViewById<TextView>(R.id.tv_title_tpsl).text = "人脸认证"
    }

    override fun onBackPressed() {
        if (faceFrom == "pending") {
            val intent = Intent(this, MainTabActivity::class.java)
            // With FLAG_ACTIVITY_CLEAR_TOP, if MainTabActivity is already in the task, the
            // activities above it, including this one, are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RequestCode.FACE_VERIFY_RECORD -> {
                // Results that are cancelled or carry no data are ignored, leaving the current
                // view as it is.
                if (resultCode == RESULT_OK && data != null) {
                    val recordFilePath = data.getStringExtra("record_file_path")
                    val file = File(recordFilePath)
                    // A missing file leaves filePath unchanged and asks for a new recording.
                    if (!file.exists()) {
                        showMessage("视频文件不存在，请重新录制")
                    } else {
                        filePath = recordFilePath
                        // The upload dialog is shown only after filePath is set, which is what
                        // verifyFace depends on.
                        showVideoUploadDialog(file.length())
                    }
                }
            }
        }
    }
}
