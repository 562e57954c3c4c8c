package com.evletix.life.tpsl_sdk.rtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.model.VideoModel
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView
import com.evletix.life.tpsl_sdk.record.ui.SpeechRecognitionSuccView
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.message.ControlMessageBody
import com.evletix.life.tpsl_sdk.rtc.message.MessageManager
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.record.MeetingRecordManager
import com.evletix.life.tpsl_sdk.rtc.record.SpeechRecognitionRunnable
import com.evletix.life.tpsl_sdk.rtc.ui.MeetingMemberLayout
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.rtc.ui.SpeechRecognitionView
import com.evletix.life.tpsl_sdk.service.model.AICheck
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.RecordSteps
import com.evletix.life.tpsl_sdk.service.model.SpeechShowConfig
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.UserGeo
import com.evletix.life.tpsl_sdk.upload.UploadActivity
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.google.gson.Gson

class MeetingActivity : BaseMVPActivity<IMeetingView, IMeetingPresenter>(), IMeetingView,
    TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener,
    OnDownloadListener, AITask.CallBack {

    private lateinit var mainHandler: Handler
    private lateinit var projectionManager: MediaProjectionManager
    private var isRecording = false
    private var recordingNo:String? = null

    private var preRecordHintView: PreRecordHintView? = null
    private var recordedTime = 0

    private lateinit var stepItems: ArrayList<StepItem>
    private var currentStep = -1   //当前在录制哪个步骤的内容
    private var isBroadcast = true  //默认开启语音播报
    private var speechRecognitionView: SpeechRecognitionView? = null
    private var speechRecognitionRunnable: SpeechRecognitionRunnable? = null
    @Volatile
    private var startSpeechRecognition = false

    private val results = arrayListOf<StepIndex>()//存放每个节点的语音识别结果

    private lateinit var faceRecogInfo: AICheck

    private val REQUEST_CODE = 0

    private var recordFinishNotifySucc = false

    private lateinit var notifyRequest: RecordNotifyRequest

    private lateinit var recordType: String

    var contNo : String? = null

    private lateinit var policyNumList: ArrayList<String>
    private var scanDateTime: String? = null
    private var recordStartTime: String? = null//录制步骤开始录制时间

    private var geoLocations : ArrayList<GeoLocation>? = null  //参会人员当前位置
    private var finished = false  //是否已经生成完影像
    private var speechShowConfig: SpeechShowConfig? = null
    private var originSteps: ArrayList<StepItem>? = null
    private var currentCheckType = 0
    private lateinit var dirPath: String

    companion object {
        /**
         * Shared by every instance of this activity, not reset per meeting.
         */
        var msgId = 0
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the screen-capture request is handled here. Cancelling or returning no data exits
        // the meeting.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                isRecording = true
                findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).dismissDeleteIcon()
                // Configs.videoParams must be set before recording starts, or the !! throws.
                val model = VideoModel(
                    Configs.videoParams!!.video.vResolutionWidth,
                    Configs.videoParams!!.video.vResolutionHeight,
                    Configs.videoParams!!.video.vBitrate,
                    Configs.videoParams!!.video.vFrameNum
                )
                MeetingRecordManager.instance.startRecording(
                    mainHandler, dirPath,
                    model,
                    resources.displayMetrics.densityDpi,
                    projectionManager.getMediaProjection(resultCode, data),
                    FileUtils.createLogFile(getExternalFilesDir("").toString() + "/logFiles"),
                    policyNumList
                )
                // Timing starts after capture so recordedTime counts from the start of the
                // recording.
                startTiming()
                startFirstStep()
            } else {
                exit()
            }
        }
    }

    //更新上一个步骤的录制结束时间
    private fun updateStepEndTime() {
        // currentStep is -1 before the first step starts, so nothing is updated until a step has
        // begun.
        if (currentStep in 0 until stepItems.size) {
            val stepID = stepItems[currentStep].stepID
            if (results.isEmpty()) {
                return
            }
            for (any in results) {
                // stepList[0] is the newest result, because onRecognitionResult inserts at index
                // 0, so only the latest result of the step gets the end time. Steps with no
                // results are skipped.
                if (any.stepList.size > 0 && stepID == (any.stepList[0] as PreviewResult).stepID) {
                    (any.stepList[0] as PreviewResult).stepEndTime = recordedTime
                    break
                }
            }
        }
    }

    //更新语音识别结果
    override fun onRecognitionResult(result: PreviewResult) {
        for (any in results) {
            if (any.stepID == result.stepID) {
                // Newest result goes first, which updateStepEndTime relies on. A result whose
                // stepID matches no StepIndex is dropped.
                any.stepList.add(0, result)
                break
            }
        }
    }

    override fun onTaskStart() {
        if (currentCheckType == 2) {
            val screenTips = stepItems[currentStep].postCheck[0].screenTips
            // One view is reused across steps and cleared each time, so earlier results are not
            // shown.
            if (speechRecognitionView == null) {
                speechRecognitionView = SpeechRecognitionView(this)
            }
            speechRecognitionView?.let {
                it.clearRecognitionResult()
                it.startAnim()
                it.setSpeechHint(screenTips)
            }
            // The view is removed again in onTaskFinished or onRecognitionSucc, so it is attached
            // once per task.
            findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(speechRecognitionView, MATCH_PARENT)
        }
    }

    /**
     * 判断为没有语音识别结果
     */
    override fun onTaskFinished() {
        // Once the images are generated, a late task-finished callback is ignored so the steps do
        // not advance again.
        if (finished) return
        when (currentCheckType) {
            2 -> {  //语音识别
                //语音识别无结果处理
                showNextStep(false)
                // Cleared before stopping recognition because this volatile flag is read outside
                // the main thread.
                startSpeechRecognition = false
                speechRecognitionRunnable?.stopSpeechRecognition()
                speechRecognitionView?.stopAnim()
                // Drop any pending speech submit so nothing is posted for a step that has already
                // ended without a result.
                mainHandler.removeCallbacks(submitSpeechRecogRunnable)
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(speechRecognitionView)
                endSteps()
            }
        }
    }

    private val submitSpeechRecogRunnable = SubmitSpeechRecogRunnable(this)

    override fun onRecognitionSucc() {
        showNextStep(false)
        when (currentCheckType) {
            2 -> {//语音识别
                startSpeechRecognition = false
                speechRecognitionRunnable?.stopSpeechRecognition()
                speechRecognitionView?.stopAnim()
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(speechRecognitionView)
            }
        }
        val succView = SpeechRecognitionSuccView(this)
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(succView, MATCH_PARENT)
        // The success view stays for 2000 ms, and endSteps runs only after it is removed.
        mainHandler.postDelayed({
            findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(succView)
            endSteps()
        }, 2000)
    }

    /**
     * 初始化成功，开始第一个录制步骤
     */
    override fun initSucc(serverTime: String) {
        hideLoading()
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(preRecordHintView)
        recordStartTime = serverTime
        // Broadcasting is off when no speech config was received.
        isBroadcast = speechShowConfig?.on ?: false
        showNextStep(false)
        initFirstPage()
    }

    override fun initSucc(serverTime: String, userGeo: UserGeo) {
        this.initSucc(serverTime)
    }

    /**
     * 初始化视频录制失败，从头开始录
     */
    override fun initFail(message: String) {
        hideLoading()
        showMessage(message)
        // Reset to -1 so the next start begins again from the first step.
        currentStep = -1
        showNextStep(true)
    }

    override fun getUserGeoSucc(geoList: ArrayList<UserGeo>) {
        val list = arrayListOf<GeoLocation>()
        for (geo in geoList) {
            findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).setUserGeo(geo.userId, geo.locationName)
            list.add(GeoLocation(null, geo.locationName, geo.longitude.toDouble(), geo.latitude.toDouble(), geo.roles, 1, null))
        }
        geoLocations = list
    }

    override fun getUserGeoFail(message: String) {
        showMessage(message)
    }

    override fun getRecordStepsSucc(recordSteps: RecordSteps) {
        recordingNo = recordSteps.recordingNo
        stepItems = recordSteps.steps
        val list = arrayListOf<StepItem>()
        // Kept as a separate list so later changes to stepItems do not alter originSteps.
        list.addAll(recordSteps.steps)
        originSteps = list
        faceRecogInfo = recordSteps.aiCheck
        for (item in stepItems) {
            // One empty StepIndex per step, in step order, so each recognition result has an entry
            // to go into.
            results.add(StepIndex(item.stepID, arrayListOf()))
        }
        //步骤获取完毕
        submitSpeechContent()
    }

    override fun getRecordStepsFail(message: String) {
        findViewById<TextView>(R.id.tv_start_record_tpsl).run {
            setClickState(this, true)
        }
        showMessage(message)
    }

    //步骤完成通知接口调用成功
    override fun recordFinishNotifySucc(contNo: String) {
        this.contNo = contNo
        recordFinishNotifySucc = true
        // The directory is stored under contNo so the files can be found again from the contract
        // number. apply() writes asynchronously.
        getSharedPreferences("file_path", Context.MODE_PRIVATE).edit()
            .putString(contNo, dirPath)
            .apply()
        //存储音视频检测结果数据
        savePreviewResult(Gson().toJson(createRecordResult()))
        //删除影像PDF和音频文件
        try {
            // The try covers only the launch. Errors inside the block are raised on the pool
            // thread.
            launchCommonPool {
                FileUtils.delete(getExternalFilesDir("").toString() + "/pdfFiles")
                FileUtils.delete(getExternalFilesDir("").toString() + "/audioFiles")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        //通知房间内其他人影像已录制完毕
        val body = ControlMessageBody(3)
        presenter.submitFinishMessage(MessageManager.instance.createMessageRequest(body, "control"))

        //画面中应出现的人数，默认为1
        var count = 1
        // Defaults to 1 person on screen when the AI check lists none.
        if (faceRecogInfo != null && faceRecogInfo.personsOnScreen != null && faceRecogInfo.personsOnScreen.size > 0) {
            count = faceRecogInfo.personsOnScreen.size
        }
        val intent = Intent(this, UploadActivity::class.java)
        intent.putExtra("policy_num_list", StringUtils.policyNum2Str(policyNumList))
        intent.putExtra("contNo", contNo)
        intent.putExtra("record_time", notifyRequest.recordDateTime)
        intent.putExtra("scan_date_time", scanDateTime)
        intent.putExtra("dir_path", dirPath)
        intent.putExtra("from", "record")
        intent.putExtra("record_type", recordType)
        // Configs.videoCheckParams must be non-null here, or the !! throws.
        intent.putExtra("check_video", Configs.videoCheckParams!!.on)
        intent.putExtra("check_video_face_num", count)
        startActivity(intent)
        // Finishing keeps the back button from returning to the ended meeting.
        finish()
    }
}
