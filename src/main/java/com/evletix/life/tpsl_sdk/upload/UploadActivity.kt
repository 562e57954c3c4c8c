/*
 * Shows one contract's recorded video with its per-step check results and policy details, and lets
 * the user either upload the recording or record it again, on site or through a remote meeting.
 * onCreate reads intent extras and two SharedPreferences stores keyed by contNo, then builds the
 * preview list and the widgets. The presenter sends server requests and answers through the
 * IUploadView callbacks here. The upload path runs uploadNotify, then uploadNotifySucc, which
 * submits an UploadTask to UploadManager under contNo; the task reports back through the
 * OnUploadListener methods. The re-record path runs reRecord, then reRecordNotifySucc, then a
 * verify session or a room, optional agent verification dialogs, and finally RecordActivity,
 * MeetingActivity or FaceVerifyActivity. The fields policyList, sessionId, verifyAgent and
 * remoteRecord are written by dialogs and presenter callbacks and read later by those navigation
 * methods.
 */
package com.evletix.life.tpsl_sdk.upload

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import cn.jzvd.Jzvd

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.dialog.AgentIdentityVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.BackHomeWarningDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.dialog.CustomSelectDialog
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.WarningDialog
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.faceverify.FaceVerifyActivity
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.rtc.MeetingActivity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingCallback
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.CreateRoomRequest
import com.evletix.life.tpsl_sdk.service.model.CreateRoomResponse
import com.evletix.life.tpsl_sdk.service.model.LocalVerifyResponse
import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.service.model.QRCode
import com.evletix.life.tpsl_sdk.service.model.RecordResult
import com.evletix.life.tpsl_sdk.service.model.RtcConfig
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.UploadInfoRequest
import com.evletix.life.tpsl_sdk.service.model.UploadInfoResponse
import com.evletix.life.tpsl_sdk.service.model.UploadNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.VerifyAgent
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSResponse
import com.evletix.life.tpsl_sdk.upload.adapter.UploadPageAdapter
import com.evletix.life.tpsl_sdk.upload.contract.IUploadPresenter
import com.evletix.life.tpsl_sdk.upload.contract.IUploadView
import com.evletix.life.tpsl_sdk.upload.contract.UploadPresenter
import com.evletix.life.tpsl_sdk.upload.fragment.PolicyDetailFragment
import com.evletix.life.tpsl_sdk.upload.fragment.PreviewResultFragment
import com.evletix.life.tpsl_sdk.upload.service.CredentialProvider
import com.evletix.life.tpsl_sdk.upload.service.OnUploadListener
import com.evletix.life.tpsl_sdk.upload.service.UploadManager
import com.evletix.life.tpsl_sdk.upload.service.UploadModel
import com.evletix.life.tpsl_sdk.upload.service.UploadTask
import com.evletix.life.tpsl_sdk.utils.AgentVerifyType
import com.evletix.life.tpsl_sdk.utils.ConfigUtils
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.LocationUtils
import com.evletix.life.tpsl_sdk.utils.MESSAGE
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.video.VideoCheck
import com.evletix.life.tpsl_sdk.video.VideoCheckResult
import com.google.gson.Gson
import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.transfer.TransferState

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.layout_upload_activity_tpsl.*
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.greenrobot.eventbus.EventBus

internal class UploadActivity : BaseMVPActivity<IUploadView, IUploadPresenter>(),
    PreviewResultFragment.OnReplayListener, IUploadView, PolicyDetailFragment.OnPolicyDetailListener, OnUploadListener {

    private lateinit var adapter: UploadPageAdapter
    /**
     * Tab views in page order; a tab's index in this list is the ViewPager page it selects and the
     * position used for the indicator.
     */
    internal lateinit var tabList: ArrayList<TextView>
    /**
     * Width of the first tab, measured after layout in initViewPager. It stays 0 until then, so
     * indicator offsets computed earlier are 0.
     */
    internal var tabWidth: Float = 0f
    /**
     * Updated on each page selection.
     */
    internal var currentPosition: Int = 0
    /**
     * Kept as a single string and turned into a list with StringUtils.str2PolicyNumList only when
     * it is passed to the next screen.
     */
    lateinit var policyNumList: String
    /**
     * Key shared by the SharedPreferences lookups, the UploadManager task, the zip file name and
     * the file cleanup in deleteFile.
     */
    internal lateinit var contNo: String
    /**
     * Left empty for self-read results and when no stored result exists; otherwise filled by
     * createPreviewResult.
     */
    lateinit var previewResultList: ArrayList<PreviewResult>
    internal lateinit var dirPath: String
    /**
     * Only initialized when the preview_result preference holds JSON for contNo; checkVideo tests
     * isInitialized before reading it.
     */
    private lateinit var recordResult: RecordResult
    /**
     * The value "POS-PS" selects the first title text in initWidget; it is also forwarded to every
     * next screen.
     */
    lateinit var recordType: String
    private var from: String? = null
    private var userSign: String? = null
    private var sdkAppId: Int = 0
    private var userId: String? = null
    private var roomId: Int = 0
    private var roomMaxUserNum: Int = 0
    /**
     * Comes from createRoomSucc and is forwarded as customer_slide.
     */
    private var userDocSliding: Boolean = false
    /**
     * Set by the record dialog before reRecord runs. It picks a local recording or a meeting after
     * the server accepts the re-record, and it picks the screen reached after SMS verification.
     */
    private var remoteRecord: Boolean = false
    private lateinit var recordDateTime: String
    private lateinit var status: String
    /**
     * Last shown percentage. The progress bar click pauses or resumes only while this is below 99.
     */
    private var uploadProgress: Int = 0
    private var errorDialog: BackHomeWarningDialog? = null
    private var uploadDialog: WarningDialog? = null
    private var videoNotFoundDialog: WarningDialog? = null
    private var recordDialog: CustomSelectDialog? = null
    private var docShowConfig: String? = null
    private var speechShowConfig: String? = null
    private var watermarkConfig: String? = null
    private var scanDateTime: String? = null
    /**
     * True when no directory path, no stored result or no mp4 file is found; it blocks upload and
     * makes reRecordNotifySucc go back instead of recording.
     */
    var isVideoNotFound: Boolean = false
    private var forceReadConfig: String? = null
    /**
     * True when this screen was not opened from recording and the record's device id differs from
     * this device's; such records cannot be uploaded or re-recorded here.
     */
    var isOtherDevice: Boolean = false
    private lateinit var deviceId: String
    private var verifyAgent: VerifyAgent? = null
    /**
     * Identity-check session id from createRoomSucc or getVerifySessionSucc; sendSMS and the SMS
     * verify request both refuse to run while it is null.
     */
    private var sessionId: String? = null
    private lateinit var appntName: String
    private var appntGender: Int= 0
    var isSelfRead: Boolean = false
    private var agentVerifyDialog: AgentIdentityVerifyDialog? = null
    private var smsVerifyDialog: SmsVerifyDialog?= null
    private var smsVerifyTipDialog: BaseSelectDialog?= null
    /**
     * Id of the latest SMS send, a millisecond timestamp string, echoed in the verify request so
     * the server can match the code to that send.
     */
    private var smsRequestId: String = ""
    private var appntInsuredVerifyQrcode: QRCode? = null
    private var policyList: ArrayList<PolicyDetailItem>? = null
    /**
     * Makes sure the "start_upload" event is posted at most once when this screen reattaches to an
     * upload that is already running (status "J").
     */
    private var hasNotify: Boolean = false
    /**
     * True from the first progress callback until success or failure; while true, back press asks
     * for confirmation instead of leaving.
     */
    private var uploadding: Boolean = false
    /**
     * Parent of the cleanup coroutine started in onUploadSuccess; cancelled in onDestroy.
     */
    internal val job: CompletableJob = Job()
    /**
     * Decides whether the record dialog offers the remote option. It starts true and is replaced
     * from the RTC config; it only matters if the dialog has not been built yet.
     */
    private var showRemoteRecord: Boolean = true
    private var faceFrom: String = "default"
    /**
     * Created in onCreate; the video check thread uses it to get results back onto the main
     * thread.
     */
    private lateinit var handler: Handler
    private var videoCheckExceptionDialog: BaseSelectDialog? = null
    private var exitConfirmDialog: BaseSelectDialog? = null
    /**
     * Local zip path saved from the first upload attempt, because uploadNotifySucc overwrites
     * recordResult.zipUrl with the remote path.
     */
    private var localZipUrl: String? = null

    override fun createPresenter(): IUploadPresenter {
        return UploadPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen awake while the video plays or the upload runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.layout_upload_activity_tpsl)
        policyNumList = intent.getStringExtra("policy_num_list") ?: ""
        contNo = intent.getStringExtra("contNo") ?: ""
        recordDateTime = intent.getStringExtra("record_time") ?: ""
        scanDateTime = intent.getStringExtra("scan_date_time")
        status = intent.getStringExtra("status") ?: ""
        dirPath = intent.getStringExtra("dir_path") ?: ""
        deviceId = intent.getStringExtra("device_id") ?: ""
        from = intent.getStringExtra("from") ?: "default"
        appntName = intent.getStringExtra("applicant_name") ?: ""
        appntGender = intent.getIntExtra("applicant_gender", 0)
        recordType = intent.getStringExtra("record_type")
        faceFrom = intent.getStringExtra("face_from") ?: "default"
        // Example: from = "record" gives false whatever the ids are; from = "default" with
        // device_id "A" while this device is "B" gives true.
        isOtherDevice = from != "record" && deviceId != Configs.deviceId
        // Built on the main looper so that checkVideo's worker thread can hand results to code
        // that touches dialogs and views.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                // 260: video check passed, 261: video check failed
                when (msg?.what) {
                    MESSAGE.VIDEO_CHECK_SUCC -> {
                        hideLoading()
                    }

                    MESSAGE.VIDEO_CHECK_FAIL -> {
                        hideLoading()
                        showVideoCheckExceptionDialog(msg!!.arg1)
                    }
                }
            }
        }
        // With no dir_path extra, fall back to the path stored for this contract in the file_path
        // preferences.
        if (dirPath == "") {
            val preference = getSharedPreferences("file_path", MODE_PRIVATE)
            dirPath = preference.getString(contNo, "") ?: ""
        }
        if (dirPath == "") {
            isVideoNotFound = true
        }
        // The recording screen stores the RecordResult JSON under contNo; missing JSON means there
        // is nothing to preview or upload.
        val preferences = getSharedPreferences("preview_result", MODE_PRIVATE)
        val resultJson = preferences.getString(contNo, null)
        previewResultList = arrayListOf()
        if (resultJson == null) {
            isVideoNotFound = true
        } else {
            recordResult = Gson().fromJson(resultJson, RecordResult::class.java)
            Log.d("upload_activity", recordResult.toString())
            // Electronic sign is tested first, so a result with both flags still gets a preview
            // list. A result that is only self-read keeps the empty list and sets isSelfRead.
            when {
                recordResult.isElectronicSign -> {
                    previewResultList = createPreviewResult()
                }

                recordResult.isSelfRead -> {
                    isSelfRead = true
                }

                else -> {
                    previewResultList = createPreviewResult()
                }
            }
        }
        // Must run after the fields above are set, because initWidget reads recordType, status and
        // isVideoNotFound.
        initWidget()
        if (intent.getBooleanExtra("check_video", false)) {
            // A face count of 1 is passed to VideoCheck; the outcome arrives later through the
            // handler.
            checkVideo(1)
        }
    }

    /**
     * Turns the stored check points into PreviewResult rows. The newPictures groups are used,
     * taking only the first entry of each group, when pictures is null or empty and newPictures
     * has entries; otherwise pictures is used. Points without a pointId are skipped; for the rest,
     * stepName and pointStartTime must be non-null. The fifth argument is whether an AI check
     * exists and the sixth is whether the point passes: pointAiCheck "F" gives (true, false), "S"
     * gives (true, true), and null gives (false, true). A missing end time becomes 0.
     */
    private fun createPreviewResult(): java.util.ArrayList<PreviewResult> {
        val newList = ArrayList<PreviewResult>()
        val areaList = recordResult.pictures
        // If both sources are empty or null, the else branch runs and the list stays empty.
        if ((areaList == null || areaList.isEmpty()) && recordResult.newPictures.isNotEmpty()) {
            recordResult.newPictures.forEach {
                if (it[0].pointId != null) {
                    newList.add(
                        PreviewResult(
                            it[0].pointId!!,
                            it[0].stepName!!,
                            it[0].pointStartTime!!,
                            it[0].pointAiCheckTime,
                            it[0].pointAiCheck != null,
                            if (it[0].pointAiCheck != null) it[0].pointAiCheck == "S" else true,
                            it[0].pointAiCheckDesc,
                            it[0].docSignResult,
                            it[0].docSignNeed,
                            it[0].docSignFailReason,
                            stepEndTime = it[0].pointEndTime ?: 0
                        )
                    )
                }
            }
        } else {
            areaList?.forEach {
                if (it.pointId != null) {
                    newList.add(
                        PreviewResult(
                            it.pointId!!,
                            it.stepName!!,
                            it.pointStartTime!!,
                            it.pointAiCheckTime,
                            it.pointAiCheck != null,
                            if (it.pointAiCheck != null) it.pointAiCheck == "S" else true,
                            it.pointAiCheckDesc,
                            it.docSignResult,
                            it.docSignNeed,
                            it.docSignFailReason,
                            stepEndTime = it.pointEndTime ?: 0
                        )
                    )
                }
            }
        }
        return newList
    }

    private fun initWidget() {
        initToolbar()
        initViewPager()
        // The title depends only on recordType: "POS-PS" gets the first text and any other value
        // the second.
        val title = if (recordType == "POS-PS") {
            "保全信息"
        } else {
            "投保单信息"
        }
        tv_policy_detail_tpsl.text = title
        // Runs even when isVideoNotFound is already true, so a player with a video is still set up
        // if an mp4 is present.
        if (!initVideoPlayer()) {
            isVideoNotFound = true
        }
        tv_start_upload_tpsl.setOnClickListener(StartUploadClickListener(this))
        tv_re_record_tpsl.setOnClickListener {
            showRecordDialog()
        }
        // Re-record starts clickable; the branches below only hide it or leave it.
        tv_re_record_tpsl.setClickState(true)
        // Status "J" means an upload was already started for this contract, so the screen restores
        // the upload state instead of the normal buttons.
        if (status == "J") {
            onUploading()
        } else {
            // Records from another device can be viewed but neither uploaded nor re-recorded here.
            if (isOtherDevice) {
                tv_re_record_tpsl.visibility = View.GONE
                tv_start_upload_tpsl.setClickState(false)
            } else {
                if (isVideoNotFound) {
                    tv_re_record_tpsl.visibility = View.VISIBLE
                    tv_start_upload_tpsl.setClickState(false)
                } else {
                    tv_start_upload_tpsl.setClickState(true)
                }
            }
            // The missing-video prompt is only offered on the device that owns the record.
            if (!isOtherDevice && isVideoNotFound) {
                showVideoNotFoundDialog()
            }
        }
        // Tapping the progress area toggles pause and resume on the running task. Above 98% the
        // tap is ignored, and states other than in-progress or paused do nothing.
        rl_progress_tpsl.setOnClickListener {
            if (uploadProgress < 99 ) {
                val uploadTask = UploadManager.instance.getUploadTask(contNo)
                if (uploadTask != null) {
                    when (uploadTask.getUploadStatus()) {
                        TransferState.IN_PROGRESS -> {
                            // The pause result is compared with true, so the label changes only
                            // when the pause is confirmed.
                            if (uploadTask.pause() == true) {
                                tv_upload_progress_tpsl.text = "已暂停(${uploadProgress}%)"
                                Log.d("upload_service", "uploadTask paused")
                            }
                        }
                        TransferState.PAUSED -> {
                            tv_upload_progress_tpsl.text = "上传中(${uploadProgress}%)"
                            uploadTask.resume()
                            Log.d("upload_service", "uploadTask resumed")
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the UI for a contract whose status says an upload is running, using the task held
     * by UploadManager if this process still has one.
     */
    private fun onUploading() {
        // Clears the player so the video cannot play while it is being uploaded.
        video_view_tpsl.setUp(null, "")
        val uploadTask: UploadTask? = UploadManager.instance.getUploadTask(contNo)
        // No task in this process (for example after the app restarted): show the normal bottom
        // bar and allow a new upload only on the owning device.
        if (uploadTask == null) {
            showProgress()
            tv_start_upload_tpsl.setClickState(!isOtherDevice)
        } else {
            Log.d(
                "upload_service",
                "onUploading: uploadTask status: ${uploadTask.getUploadStatus()}"
            )
            when (uploadTask.getUploadStatus()) {
                // A task that already finished goes straight to the success path, which cleans up
                // and closes the screen.
                TransferState.COMPLETED -> {
                    onUploadSuccess()
                }
                TransferState.FAILED -> {
                    showProgress()
                    tv_start_upload_tpsl.setClickState(true)
                }
                // A paused task keeps its progress panel and gets this screen as listener, so a
                // resume from the progress area reports here.
                TransferState.PAUSED -> {
                    showProgress(show = true)
                    tv_upload_progress_tpsl.text = "已暂停"
                    uploadTask.setUploadListener(this)
                }
                TransferState.UNKNOWN,
                TransferState.CANCELED -> {
                    showProgress()
                    tv_start_upload_tpsl.setClickState(true)
                }
                else -> {
                    showProgress(show = true)
                    uploadTask.setUploadListener(this)
                }
            }
        }
    }

    /**
     * With show = true the bottom buttons are swapped for the progress panel. With show = false
     * the swap is reversed, and the re-record button is also hidden when showReRecord is false.
     */
    private fun showProgress(show: Boolean = false, showReRecord: Boolean = true) {
        if (show) {
            ll_bottom_tpsl.visibility = View.GONE
            rl_progress_tpsl.visibility = View.VISIBLE
        } else {
            ll_bottom_tpsl.visibility = View.VISIBLE
            if (!showReRecord) {
                tv_re_record_tpsl.visibility = View.GONE
            }
            rl_progress_tpsl.visibility = View.GONE
        }
    }

    /**
     * Built once and then reused; show is skipped when it is already visible, so repeated calls do
     * not stack dialogs.
     */
    private fun showVideoNotFoundDialog() {
        if (videoNotFoundDialog == null) {
            videoNotFoundDialog = WarningDialog.Builder()
                .setContext(this)
                .setWarningText("未发现录制的视频")
                .setQuestionText("是否重录?")
                .setIsConfirmSelected(false)
                .setOnConfirmListener {
                    // Confirming starts the re-record notify; because isVideoNotFound is true,
                    // reRecordNotifySucc then goes back rather than opening a recorder.
                    videoNotFoundDialog!!.dismiss()
                    reRecord()
                }
                .setOnCancelListener {
                    videoNotFoundDialog!!.dismiss()
                }
                .build()
            videoNotFoundDialog?.setCanceledOnTouchOutside(true)
        }
        videoNotFoundDialog?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    internal fun showUploadDialog() {
        // A point counts as abnormal when it had an AI check and did not pass. Example: points
        // with checks "S" and "F" give one abnormal point, so confirm is not preselected and the
        // warning text is used.
        val abnormalPoints =
            previewResultList.filter { previewResult -> previewResult.showPreviewResult && !previewResult.isPass }
        val isConfirmSelected = previewResultList.isEmpty() || abnormalPoints.isEmpty()
        // The dialog is cached, so its texts and preselection reflect the preview results at the
        // first call.
        if (uploadDialog == null) {
            uploadDialog = WarningDialog.Builder()
                .setContext(this)
                .setWarningText(if (isConfirmSelected) "上传后视频将不可回看" else "该视频上传可能质检不通过")
                .setQuestionText(if (isConfirmSelected) "是否上传视频?" else "是否继续上传?")
                .setIsConfirmSelected(isConfirmSelected)
                .setOnConfirmListener {
                    uploadDialog!!.dismiss()
                    // The upload only starts after the user confirms here.
                    uploadNotify()
                }
                .setOnCancelListener {
                    uploadDialog!!.dismiss()
                }
                .build()
        }
        uploadDialog?.show()
        uploadDialog?.setCanceledOnTouchOutside(true)
    }

    /**
     * The top option records on site and the middle option records remotely; each sets
     * remoteRecord before reRecord, which reRecordNotifySucc reads later.
     */
    private fun showRecordDialog() {
        if (recordDialog == null) {
            recordDialog = CustomSelectDialog.Builder()
                .setContext(this)
                .setMessage("重录将覆盖之前录制视频,是否重录?")
                .setTopText("现场重录")
                .setMiddleText("远程重录")
                .setCancelText("取消")
                .setOnTopListener {
                    recordDialog!!.dismiss()
                    remoteRecord = false
                    reRecord()
                }
                .setOnMiddleListener {
                    recordDialog!!.dismiss()
                    remoteRecord = true
                    reRecord()
                }
                .setOnCancelListener {
                    recordDialog!!.dismiss()
                }
                .showMiddle(showRemoteRecord)
                .build()
        }
        recordDialog?.show()
        recordDialog?.setCanceledOnTouchOutside(true)
    }

    private fun showErrorDialog() {
        if (errorDialog == null) {
            errorDialog = BackHomeWarningDialog.Builder()
                .setContext(this)
                .setConfirmText("确定")
                .setMessage(resources.getString(R.string.upload_fail_tpsl))
                .setOnConfirmListener {
                    errorDialog!!.dismiss()
                }
                .build()
        }
        errorDialog?.setCanceledOnTouchOutside(true)
        // Not shown while the activity is finishing, because the upload failure callback can
        // arrive as the screen closes.
        if (!isFinishing) {
            errorDialog?.let {
                if (!it.isShowing) {
                    it.show()
                }
            }
        }
    }

    /**
     * Tells the server a re-record is starting for this contract and recording time; presenter
     * answers with reRecordNotifySucc or reRecordNotifyFail.
     */
    private fun reRecord() {
        val source = Configs.source
        val comCode = Configs.comCode
        val deviceId = Configs.deviceId
        val uploadNotifyRequest = UploadNotifyRequest(
            source,
            contNo,
            comCode,
            recordDateTime,
            "4.2.0",
            deviceId
        )
        presenter.reRecordNotify(uploadNotifyRequest)
    }

    /**
     * Removes only video.mp4 in the record directory, leaving other files in place; exceptions are
     * printed and ignored.
     */
    private fun deleteVideo() {
        val videoDir = File(dirPath)
        try {
            if (videoDir.exists()) {
                val path = "$dirPath/video.mp4"
                val videoFile = File(path)
                if (videoFile.exists()) {
                    videoFile.delete()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initToolbar() {
        iv_back_tpsl.setOnClickListener {
            onBackPressed()
        }
        tv_title_tpsl.visibility = View.VISIBLE
        tv_title_tpsl.text = "上传"
    }

    private fun initViewPager() {
        // Width is read after layout; the first offset of half a tab centers the indicator under
        // the first tab.
        tv_preview_result_tpsl.post {
            tabWidth = tv_preview_result_tpsl.width.toFloat()
            indicator_tpsl.setOffset(tabWidth / 2)
        }
        adapter = UploadPageAdapter(supportFragmentManager)
        vp_tpsl.adapter = adapter
        vp_tpsl.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Centers the indicator between tabs of equal width. Example: tabWidth 200,
                // position 0 and positionOffset 0.5 give 100 + 100 = 200, halfway to the second
                // tab's center at 300.
                val offset = tabWidth / 2 * (position * 2 + 1) + tabWidth * positionOffset
                indicator_tpsl.setOffset(offset)
            }

            override fun onPageSelected(position: Int) {
                currentPosition = position
                for (tv in tabList) {
                    tv.isSelected = position == tabList.indexOf(tv)
                }
            }
        })
        // The index in this list links each tab to its page, and onPageSelected above also reads
        // this list.
        tabList = arrayListOf(tv_preview_result_tpsl, tv_policy_detail_tpsl)
        for (tv in tabList) {
            tv.setOnClickListener {
                vp_tpsl.currentItem = tabList.indexOf(tv)
            }
        }
        tabList[0].isSelected = true
    }

    /**
     * Returns false when the directory is missing or holds no file whose name contains ".mp4"; the
     * first such file is played. A file whose name contains "thumbnail" is used as the cover;
     * without one, a frame is taken from the video.
     */
    private fun initVideoPlayer(): Boolean {

        val videoDir = File(dirPath)
        if (!videoDir.exists()) {
            return false
        }
        val files = videoDir.listFiles()
        var videoPath: String? = null
        for (file in files) {
            val filename = file.name
            if (filename.contains(".mp4")) {
                videoPath = file.absolutePath
                break
            }
        }
        if (videoPath == null) {
            return false
        }
        video_view_tpsl.setUp(videoPath, "", 0)
        var thumbnailUri: Uri? = null
        for (file in files) {
            val filename = file.name
            if (filename.contains("thumbnail")) {
                thumbnailUri = Uri.fromFile(file)
                break
            }
        }
        if (thumbnailUri == null) {
            // The true result returned below does not wait for this thumbnail work.
            launchUI {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                val bitmap = try {
                    mediaMetadataRetriever.setDataSource(videoPath)
                    mediaMetadataRetriever.frameAtTime
                } finally {
                    mediaMetadataRetriever.release()
                } ?: return@launchUI
                video_view_tpsl.thumbImageView.setImageBitmap(bitmap)
                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val byteArray = baos.toByteArray()
                // Saving the PNG as thumbnail.png lets later visits find it by name and skip frame
                // extraction.
                val thumbnailPath = "${videoDir.absolutePath}/thumbnail.png"
                FileOutputStream(thumbnailPath).use { out ->
                    out.write(byteArray)
                }
            }
        } else {
            video_view_tpsl.thumbImageView.setImageURI(thumbnailUri)
        }

        return true
    }

    /**
     * Builds the server notify request and the upload info request for the zip named after contNo.
     * The presenter receives the record directory and the target zip path, and answers with
     * uploadNotifySucc or uploadNotifyFail.
     */
    private fun uploadNotify() {
        val uploadNotifyRequest =
            UploadNotifyRequest(
                Configs.source,
                contNo,
                Configs.comCode,
                recordDateTime,
                "4.2.0",
                Configs.deviceId
            )
        val uploadInfoRequest =
            UploadInfoRequest("$contNo.zip", contNo, "Android", "4.2.0", Configs.comCode)
        // The zip goes in the app's external files directory, which deleteFile later scans for
        // names containing contNo.
        val zipPath = "${getExternalFilesDir("")}/$contNo.zip"
        presenter.uploadNotify(uploadNotifyRequest, uploadInfoRequest, dirPath, zipPath)
    }

    /**
     * timeStamp is in seconds and the player seeks in milliseconds: 12 becomes 12000.
     */
    override fun onReplay(timeStamp: Int) {
        video_view_tpsl.startVideo()
        video_view_tpsl.seekToInAdvance = (timeStamp * 1000L)
    }

    /**
     * Keeps the policy list and the config values that later screens need. A missing RTC config or
     * missing "on" value turns remote recording off.
     */
    override fun onPolicyDetailSucc(list: ArrayList<PolicyDetailItem>, response: ConfigResponse) {
        val rtcConfig = ConfigUtils.parseConfigValue("RTC", response.dataItems)
        val rtcConfigJson: RtcConfig? = Gson().fromJson(rtcConfig, RtcConfig::class.java)
        showRemoteRecord = rtcConfigJson?.on ?: false
        docShowConfig = ConfigUtils.parseConfigValue("DOCSHOW", response.dataItems)
        speechShowConfig = ConfigUtils.parseConfigValue("VoiceBroadcast", response.dataItems)
        watermarkConfig = ConfigUtils.parseConfigValue("WATERMARK", response.dataItems)
        forceReadConfig = ConfigUtils.parseConfigValue("FORCEREAD", response.dataItems)
        policyList =  list
    }

    override fun onPolicyDetailFail(message: String) {
        showMessage(message)
    }

    /**
     * The COS client uses HTTPS in the returned region and the temporary credentials from the same
     * response, so it is only valid for that upload session.
     */
    private fun initCosService(uploadInfo: UploadInfoResponse): CosXmlService {
        val serviceConfig = CosXmlServiceConfig.Builder()
            .setRegion(uploadInfo.region)
            .isHttps(true)
            .builder()
        return CosXmlService(
            applicationContext,
            serviceConfig,
            CredentialProvider(
                uploadInfo.tmpSecretId,
                uploadInfo.tmpSecretKey,
                uploadInfo.sessionToken,
                uploadInfo.startTime,
                uploadInfo.expiredTime
            )
        )
    }

    /**
     * Asks the server for a meeting room for every business number in policyList; the answer
     * arrives in createRoomSucc or createRoomFail.
     */
    private fun createRoom() {
        if (policyList == null) {
            createRoomFail("保单详情为空")
            return
        }
        showLoading("加载中...")
        val policyNums = ArrayList<String>()
        policyList?.forEach {
            policyNums.add(it.content.busiNum)
        }
        val agentCode = Configs.agentInfo.agentCode
        val agentType = Configs.agentInfo.agentType
        val policyNum = StringUtils.policyNum2Str(policyNums)
        val createRoomRequest =
            CreateRoomRequest(
                agentCode,
                agentType,
                policyNum,
                recordType
            )
        presenter.createRoom(createRoomRequest)
    }

    /**
     * Requests a local verify session. If policyList is null an empty number list is sent.
     */
    private fun onLocalRecord() {
        val policyNums = ArrayList<String>()
        policyList?.forEach {
            policyNums.add(it.content.busiNum)
        }
        val localVerifySessionRequest = LocalVerifySessionRequest(
            StringUtils.policyNum2Str(policyNums),
            Configs.deviceId
        )
        presenter.getVerifySession(localVerifySessionRequest)
    }

    /**
     * Builds a verification dialog for the agent. FACE offers only face verification and SMS
     * offers only SMS. BOTH offers SMS only when the agent has a cellphone, and tells the face
     * screen the same. For any other type no new dialog is built, and whatever agentVerifyDialog
     * already holds is shown. Each choice clears the field so the next call builds a fresh dialog.
     */
    private fun showAgentVerifyDialog(checkType: Int, phone: String?) {
        when (checkType) {
            // 0 不校验、1 人脸识别校验、2 短信验证、3 人脸&短信验证
            AgentVerifyType.FACE -> {
                agentVerifyDialog = AgentIdentityVerifyDialog.Builder()
                    .setContext(this)
                    .setAgentName(verifyAgent?.name)
                    .smsVerifyAvailable(false)
                    .setOnFaceVerifyListener {
                        agentVerifyDialog = null
                        toFaceVerify(false)
                    }
                    .build()
            }

            AgentVerifyType.SMS -> {
                agentVerifyDialog = AgentIdentityVerifyDialog.Builder()
                    .setContext(this)
                    .setAgentName(verifyAgent?.name)
                    .faceVerifyAvailable(false)
                    .setOnSmsVerifyListener {
                        agentVerifyDialog = null
                        // Without a phone number on record, the user is told to add one instead of
                        // being sent a code.
                        if (phone.isNullOrEmpty()) {
                            showAgentSMSVerifyTipDialog()
                        } else {
                            sendSMS()
                        }
                    }
                    .build()
            }

            AgentVerifyType.BOTH -> {
                agentVerifyDialog = AgentIdentityVerifyDialog.Builder()
                    .setContext(this)
                    .setAgentName(verifyAgent?.name)
                    .smsVerifyAvailable(verifyAgent?.cellphone != null)
                    .setOnFaceVerifyListener {
                        agentVerifyDialog = null
                        toFaceVerify(verifyAgent?.cellphone != null)
                    }
                    .setOnSmsVerifyListener {
                        agentVerifyDialog = null
                        if (phone.isNullOrEmpty()) {
                            showAgentSMSVerifyTipDialog()
                        } else {
                            sendSMS()
                        }
                    }
                    .build()
            }
        }
        agentVerifyDialog?.setCanceledOnTouchOutside(false)
        agentVerifyDialog?.show()
    }

    /**
     * The dialog is nulled on confirm, so each call after a confirm builds a new one.
     */
    private fun showAgentSMSVerifyTipDialog() {
        if (smsVerifyTipDialog == null) {
            smsVerifyTipDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("未在系统预留手机号，请补充手机号")
                .setConfirmText("知道了")
                .showCancel(false)
                .setOnConfirmListener {
                    smsVerifyTipDialog?.dismiss()
                    smsVerifyTipDialog = null
                }
                .build()
        }
        smsVerifyTipDialog?.setCanceledOnTouchOutside(false)
        smsVerifyTipDialog?.show()
    }

    /**
     * Needs sessionId and verifyAgent, which only createRoomSucc or getVerifySessionSucc set.
     * isResend is passed through to the presenter.
     */
    private fun sendSMS(isResend: Boolean = false) {
        if (sessionId == null || verifyAgent == null) {
            showMessage("参数为空")
            return
        }
        // A millisecond timestamp gives each send its own id; verify uses the most recent one.
        val requestId = System.currentTimeMillis().toString()
        smsRequestId = requestId
        presenter.sendSMS(sessionId!!, SendSMSRequest(requestId, verifyAgent!!), isResend)
    }

    /**
     * Opens RecordActivity for a local re-record with the people to verify and the recording
     * configs, then closes this screen.
     */
    private fun toRecord() {
        if (policyList == null) {
            showMessage("保单列表为空")
            return
        }
        val idNumList: ArrayList<RoleEntity> = ArrayList()
        // Role 2 is the applicant of the first policy only.
        idNumList.add(RoleEntity(2, policyList!![0].content.applicant.certiCode))
        // The set merges role 3 entries that are equal under RoleEntity's equals. For example, one
        // person insured on two policies is added once. The order of these entries after the
        // applicant is not fixed.
        val set = HashSet<RoleEntity>()
        policyList!!.forEach {
            // Every policy must have a non-null map; its keys supply the role 3 people.
            for (person in it.map!!) {
                set.add(RoleEntity(3, person.key.certiCode))
            }
        }
        idNumList.addAll(set)
        val applicantBirthday: String? = policyList?.let {
            if (it.size > 0) {
                val item = it[0]
                item.content?.applicant?.birthday
            } else null
        }

        val intent =
            Intent(this@UploadActivity, RecordActivity::class.java)
        intent.putStringArrayListExtra("policy_num_list", StringUtils.str2PolicyNumList(policyNumList))
        intent.putExtra("dir_path", dirPath)
        intent.putParcelableArrayListExtra("id_num", idNumList)
        intent.putExtra("scan_date_time", scanDateTime)
        intent.putExtra("page_from", "upload")
        intent.putExtra("applicant_name", appntName)
        intent.putExtra("applicant_gender", appntGender)
        intent.putExtra("record_type", recordType)
        intent.putExtra("docShow_config", docShowConfig)
        intent.putExtra("speechShow_config", speechShowConfig)
        intent.putExtra("watermark_config", watermarkConfig)
        intent.putExtra("force_read_config", forceReadConfig)
        intent.putExtra("appnt_insured_verify", appntInsuredVerifyQrcode)
        intent.putExtra("session_id", sessionId)
        intent.putExtra("applicant_birthday", applicantBirthday)
        this@UploadActivity.startActivity(intent)
        finish()
    }

    /**
     * Logs into the meeting SDK with the credentials from createRoomSucc. On code 0 it opens
     * MeetingActivity with the same people list as toRecord plus the room settings; any other code
     * goes to createRoomFail with the SDK message.
     */
    private fun toMeeting() {
        if (policyList == null) {
            showMessage("保单列表为空")
            return
        }
        TRTCMeeting.sharedInstance(this).login(
            sdkAppId,
            userId,
            userSign,
            TRTCMeetingCallback.ActionCallback { code, msg ->
                if (code == 0) {
                    hideLoading()
                    val idNumList: ArrayList<RoleEntity> =
                        ArrayList()
                    idNumList.add(RoleEntity(2, policyList!![0].content.applicant.certiCode))
                    val set = HashSet<RoleEntity>()
                    policyList!!.forEach {
                        for (person in it.map!!) {
                            set.add(RoleEntity(3, person.key.certiCode))
                        }
                    }
                    idNumList.addAll(set)
                    val applicantBirthday: String? = policyList?.let {
                        if (it.size > 0) {
                            val item = it[0]
                            item.content?.applicant?.birthday
                        } else null
                    }
                    val intent =
                        Intent(this@UploadActivity, MeetingActivity::class.java)
                    intent.putStringArrayListExtra("policy_num_list", StringUtils.str2PolicyNumList(policyNumList))
                    intent.putExtra("dir_path", dirPath)
                    intent.putParcelableArrayListExtra("id_num", idNumList)
                    intent.putExtra("scan_date_time", scanDateTime)
                    intent.putExtra("page_from", "upload")
                    intent.putExtra("applicant_name", appntName)
                    intent.putExtra("applicant_gender", appntGender)
                    intent.putExtra("record_type", recordType)
                    intent.putExtra("roomId", roomId)
                    intent.putExtra("room_max_user_num", roomMaxUserNum)
                    intent.putExtra("userId", userId)
                    intent.putExtra("customer_slide", userDocSliding)
                    intent.putExtra("docShow_config", docShowConfig)
                    intent.putExtra("speechShow_config", speechShowConfig)
                    intent.putExtra("watermark_config", watermarkConfig)
                    intent.putExtra("force_read_config", forceReadConfig)
                    intent.putExtra("applicant_birthday", applicantBirthday)
                    this@UploadActivity.startActivity(intent)
                    finish()
                } else {
                    createRoomFail(msg)
                }
            }
        )
    }

    /**
     * toFaceVerify
     *
     * @param smsAvailable 是否显示短信验证方式
     */
    private fun toFaceVerify(smsAvailable: Boolean) {
        if (policyList == null) {
            showMessage("保单列表为空")
            return
        }
        val idNumList: ArrayList<RoleEntity> =
            ArrayList()
        idNumList.add(RoleEntity(2, policyList!![0].content.applicant.certiCode))
        val set = HashSet<RoleEntity>()
        policyList!!.forEach {
            for (person in it.map!!) {
                set.add(RoleEntity(3, person.key.certiCode))
            }
        }
        idNumList.addAll(set)
        val intent =
            Intent(this@UploadActivity, FaceVerifyActivity::class.java)
        intent.putStringArrayListExtra("policy_num_list", StringUtils.str2PolicyNumList(policyNumList))
        intent.putExtra("dir_path", dirPath)
        intent.putExtra("from", from)
        intent.putParcelableArrayListExtra("id_num", idNumList)
        intent.putExtra("page_from", "upload")
        intent.putExtra("scan_date_time", scanDateTime)
        intent.putExtra("applicant_name", appntName)
        intent.putExtra("applicant_gender", appntGender)
        intent.putExtra("record_type", recordType)
        intent.putExtra("roomId", roomId)
        intent.putExtra("room_max_user_num", roomMaxUserNum)
        intent.putExtra("userId", userId)
        intent.putExtra("customer_slide", userDocSliding)
        intent.putExtra("docShow_config", docShowConfig)
        intent.putExtra("speechShow_config", speechShowConfig)
        intent.putExtra("watermark_config", watermarkConfig)
        intent.putExtra("force_read_config", forceReadConfig)
        intent.putExtra("session_id", sessionId)
        intent.putExtra("verify_agent", verifyAgent)
        intent.putExtra("sms_available", smsAvailable)
        intent.putExtra("local_record", !remoteRecord)
        intent.putExtra("sdk_appid", sdkAppId)
        intent.putExtra("user_sign", userSign)
        intent.putExtra("appnt_insured_verify", appntInsuredVerifyQrcode)
        intent.putExtra("face_from", faceFrom)
        intent.putExtra("agent_name", verifyAgent?.name)
        intent.putExtra("agent_phone", verifyAgent?.cellphone)
        intent.putExtra("applicant_birthday", policyList!![0].content?.applicant?.birthday)
        this@UploadActivity.startActivity(intent)
        finish()
    }

    override fun createRoomSucc(response: CreateRoomResponse) {
        hideLoading()
        roomId = response.roomId
        userId = response.userId
        roomMaxUserNum = response.maxUserNum
        userDocSliding = response.userDocSliding
        sdkAppId = response.sdkAppId
        userSign = response.userSign
        // Without an agent check the meeting opens at once; otherwise the session and agent are
        // kept for the SMS and face steps.
        if (response.checkType == AgentVerifyType.NO_CHECK) {
            toMeeting()
        } else {
            sessionId = response.identityCheckSession
            verifyAgent = response.agentInfo
            showAgentVerifyDialog(response.checkType, verifyAgent?.cellphone)
        }
    }

    override fun createRoomFail(message: String) {
        hideLoading()
        showMessage("进入会议失败, $message")
    }

    /**
     * The dialog is built once and reused. Its verify listener sends the entered code with the
     * latest request id and the current location, whose coordinates are null when no location is
     * available.
     */
    override fun sendSMSSucc() {
        if (smsVerifyDialog == null) {
            smsVerifyDialog = SmsVerifyDialog.Builder()
                .setContext(this@UploadActivity)
                .setPhoneNum(verifyAgent?.cellphone)
                .setOnResendSmsListener {
                    sendSMS(true)
                }
                .setOnVerifySuccListener {
                    // After a successful SMS check, remoteRecord picks the path chosen in the
                    // record dialog.
                    if (!remoteRecord) {
                        toRecord()
                    } else {
                        toMeeting()
                    }
                }
                .setOnVerifyListener {
                    if (sessionId == null || verifyAgent == null) {
                        showMessage("参数为空")
                        return@setOnVerifyListener
                    }
                    val location =
                        LocationUtils.getLocation(applicationContext)
                    presenter.verifySMS(
                        sessionId!!,
                        VerifySMSRequest(
                            it,
                            smsRequestId,
                            verifyAgent!!,
                            location?.latitude,
                            location?.longitude
                        )
                    )
                }
                .build()
        }
        smsVerifyDialog?.let {
            it.setCanceledOnTouchOutside(false)
            // The keyboard is forced open while the dialog shows and hidden on dismiss, around the
            // dialog's own show and dismiss handling.
            it.setOnShowListener { _ ->
                it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                it.onShow()
            }
            it.setOnDismissListener { _ ->
                it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                it.onDismiss()
            }
            it.show()
        }
    }

    override fun sendSMSFail(message: String) {
        showMessage(message)
    }

    override fun verifySMSSucc(response: VerifySMSResponse) {
        // Success and failure are passed to the dialog, which owns what happens next.
        smsVerifyDialog?.onVerifySuccess()
    }

    override fun verifySMSFail(message: String) {
        smsVerifyDialog?.onVerifyFail()
    }

    /**
     * Stores the applicant and insured QR info and the session. A recording opens when the agent
     * already passed or needs no check; otherwise agentCheckInfo must be non-null and its person
     * becomes the agent to verify.
     */
    override fun getVerifySessionSucc(response: LocalVerifyResponse) {
        appntInsuredVerifyQrcode = response.appntInsuredCheckQrcodeInfo
        sessionId = response.identityCheckSession
        if (response.agentVerifySucc()) {
            toRecord()
        } else {
            val agentCheckInfo = response.agentCheckInfo!!
            when (agentCheckInfo.checkType) {
                AgentVerifyType.NO_CHECK -> {
                    toRecord()
                }
                else -> {
                    verifyAgent = agentCheckInfo.checkPerson
                    showAgentVerifyDialog(agentCheckInfo.checkType, verifyAgent?.cellphone)
                }
            }
        }
    }

    override fun getVerifySessionFail(message: String) {
        showMessage(message)
    }

    /**
     * Switches to the progress panel at 0%, posts "start_upload" on the event bus and releases the
     * player, then builds the task from the response and hands it to UploadManager.
     */
    override fun uploadNotifySucc(uploadInfo: UploadInfoResponse) {
        showProgress(true)
        tv_upload_progress_tpsl.text = "上传中(${0}%)"
        pb_upload_tpsl.max = 100
        pb_upload_tpsl.progress = 0
        Log.d("upload_service", "uploadNotifySucc")
        EventBus.getDefault().post("start_upload")
        video_view_tpsl.setUp(null, "")
        val cosXmlService = initCosService(uploadInfo)
        // A retry after a failure must still upload the local zip, not the object key set below.
        val oldZipUrl = localZipUrl ?: recordResult.zipUrl.also { localZipUrl = it }
        // After this, recordResult carries the remote object path and serial number. Example: a
        // first call with zipUrl "/dir/c.zip" stores that path in localZipUrl, so any retry
        // uploads "/dir/c.zip" again.
        recordResult.zipUrl = uploadInfo.path
        recordResult.serialNum = uploadInfo.serialNum
        val uploadModel =
            UploadModel(uploadInfo.bucket, uploadInfo.path, oldZipUrl)
        val uploadTask =
            UploadTask(
                cosXmlService,
                uploadModel,
                recordResult
            )
        uploadTask.setUploadListener(this@UploadActivity)
        // UploadManager holds the task under contNo, so onUploading, the progress click, back
        // press and onDestroy can find it again.
        UploadManager.instance.submit(contNo, uploadTask)
    }

    override fun uploadNotifyFail(message: String) {
        showMessage(message)
    }

    override fun reRecordNotifySucc() {
        deleteVideo()
        if (isVideoNotFound) {
            onBackPressed()
            return
        }
        if (!remoteRecord) {
            onLocalRecord()
        } else {
            createRoom()
        }
    }

    override fun reRecordNotifyFail(message: String) {
        showMessage(message)
    }

    /**
     * Progress is marshalled onto the UI thread. The panel is reopened if it is hidden, for
     * example when a task paused before a restart resumes.
     */
    override fun onUploadProgress(complete: Long, target: Long) {
        uploadding = true
        this@UploadActivity.runOnUiThread {
            if (rl_progress_tpsl.visibility == View.GONE) {
                showProgress(true)
            }
            if (status == "J" && !hasNotify) {
                EventBus.getDefault().post("start_upload")
                hasNotify = true
            }
            // Percentage of uploaded bytes, truncated to an integer
            val progress = (100 * complete / target).toInt()
            pb_upload_tpsl.progress = progress
            uploadProgress = progress
            // A full 100% shows as 99% until the success callback closes the screen.
            if (progress == 100) {
                tv_upload_progress_tpsl.text = "上传中(99%)"
            } else {
                tv_upload_progress_tpsl.text = "上传中(${progress}%)"
            }
            Log.d("upload_service", "uploadTask progress: $progress")
        }
    }

    /**
     * Resets the panel, starts file cleanup in the background under job, drops the task from
     * UploadManager and closes the screen.
     */
    override fun onUploadSuccess() {
        uploadding = false
        this@UploadActivity.runOnUiThread {
            showProgress()
            tv_upload_progress_tpsl.text = "上传中(${0}%)"
            pb_upload_tpsl.max = 100
            pb_upload_tpsl.progress = 0
            Log.d("upload_service", "uploadTask success")
            launchCommonPool(job) {
                deleteFile()
            }
            UploadManager.instance.remove(contNo)
            finish()
        }
    }

    override fun onUploadFail(message: String?) {
        uploadding = false
        this@UploadActivity.runOnUiThread {
            Log.d("upload_service", "uploadTask fail: $message")
            // A pending exit confirmation is dismissed because there is no longer an upload to
            // stop.
            hideExitConfirmDialog()
            showErrorDialog()
            showProgress(false, true)
            // The failed task stays in UploadManager; the user can upload again, which builds a
            // new task.
            tv_start_upload_tpsl.setClickState(true)
        }
    }

    /**
     * Deletes every entry in the external files directory whose name contains contNo, such as the
     * zip, plus the record directory and the fixed working folders. Any exception stops the rest
     * of the deletes and is only printed.
     */
    internal fun deleteFile() {
        val path = getExternalFilesDir("").toString()
        val file = File(path)
        if (!file.exists()) {
            return
        }
        try {
            val files = file.listFiles()
            files.forEach {
                val filename = it.name
                if (filename.contains(contNo)) {
                    FileUtils.delete(it.absolutePath)
                }
            }
            FileUtils.delete("$path/tmpPicture")
            FileUtils.delete(dirPath)
            FileUtils.delete("$path/logFiles")
            FileUtils.delete("$path/pdfFiles")
            FileUtils.delete("$path/audioFiles")
            FileUtils.delete("$path/faceVerify")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A full-screen player handles back first. During an upload the user must confirm; otherwise
     * MainTabActivity is opened with CLEAR_TOP, which removes the activities above it if it is
     * already in the task.
     */
    override fun onBackPressed() {
        if (Jzvd.backPress()) {
            return
        }
        if (uploadding) {
            showExitConfirmDialog()
            return
        }
        gotoMainTab()
    }

    override fun onPause() {
        super.onPause()
        // Stops playback whenever the screen leaves the foreground.
        Jzvd.releaseAllVideos()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The task can outlive this screen in UploadManager, so the listener is detached to stop
        // callbacks reaching a destroyed activity.
        UploadManager.instance.getUploadTask(contNo)?.setUploadListener(null)
        job.cancel()
        Jzvd.releaseAllVideos()
    }

    private fun gotoMainTab() {
        val intent =
            Intent(this, MainTabActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Confirming cancels and removes the task before leaving, so no upload keeps running after the
     * screen closes.
     */
    private fun showExitConfirmDialog() {
        if (exitConfirmDialog == null) {
            exitConfirmDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("视频上传中，确认终止上传并关闭页面吗？")
                .setConfirmText("确认")
                .setCancelText("取消")
                .setOnConfirmListener {
                    hideExitConfirmDialog()
                    UploadManager.instance.cancel(contNo)
                    UploadManager.instance.remove(contNo)
                    gotoMainTab()
                }
                .setOnCancelListener {
                    hideExitConfirmDialog()
                }
                .build()
        }
        exitConfirmDialog?.let {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
            it.show()
        }
    }

    /**
     * The field is only cleared when the dialog was showing, so the next call to
     * showExitConfirmDialog rebuilds it.
     */
    internal fun hideExitConfirmDialog() {
        exitConfirmDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                exitConfirmDialog = null
            }
        }
    }

    /**
     * For a self-read record the preview list is empty, so a temporary list is built from the
     * stored result when one exists. VideoCheck runs on a new thread against video.mp4, with a
     * check_video working folder; its status goes back through the handler.
     */
    private fun checkVideo(faceNum: Int) {
        var realPreviewResultList = previewResultList
        if (realPreviewResultList.isEmpty() && ::recordResult.isInitialized) {
            realPreviewResultList = createPreviewResult()
        }
        showLoading("视频检查中，请稍候...", false)
        Thread {
            val helperDir = "${getExternalFilesDir("")}/check_video"
            val result: VideoCheckResult =
                VideoCheck.check(
                    "$dirPath/video.mp4",
                    realPreviewResultList,
                    faceNum,
                    helperDir
                )
            // The failing status travels in arg1 and becomes the code shown in the exception
            // dialog.
            if (result.status != VideoCheckResult.SUCC.status) {
                val message = Message.obtain()
                message.what = MESSAGE.VIDEO_CHECK_FAIL
                message.arg1 = result.status
                handler.sendMessage(message)
            } else {
                handler.sendEmptyMessage(MESSAGE.VIDEO_CHECK_SUCC)
            }
        }.start()
    }

    /**
     * The dialog is built once, so its message keeps the error code of the first failure. It
     * cannot be dismissed except by confirming, which replays the video from the start.
     */
    private fun showVideoCheckExceptionDialog(errorCode: Int) {
        if (isFinishing) {
            return
        }
        videoCheckExceptionDialog?.let {
            if (it.isShowing) {
                return
            }
        }
        if (videoCheckExceptionDialog == null) {
            videoCheckExceptionDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage(resources.getString(R.string.video_check_exception_tpsl) + "($errorCode)")
                .setConfirmText("确认")
                .showCancel(false)
                .setOnConfirmListener {
                    videoCheckExceptionDialog!!.dismiss()
                    onReplay(0)
                }
                .build()
        }
        videoCheckExceptionDialog?.let {
            it.setCanceledOnTouchOutside(false)
            it.setCancelable(false)
            it.show()
        }
    }

}
