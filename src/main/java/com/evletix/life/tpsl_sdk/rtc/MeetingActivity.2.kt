package com.evletix.life.tpsl_sdk.rtc

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager

import androidx.annotation.RequiresApi

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.ui.TrialHintView
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.contract.MeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.message.MessageManager
import com.evletix.life.tpsl_sdk.rtc.message.SpeechMessageBody
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.service.model.DocShowConfig
import com.evletix.life.tpsl_sdk.service.model.ForceReadConfig
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartRequest
import com.evletix.life.tpsl_sdk.service.model.SpeechContentRequest
import com.evletix.life.tpsl_sdk.service.model.SpeechShowConfig
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.StepSpeechContent
import com.evletix.life.tpsl_sdk.service.model.WatermarkConfig
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DateUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.google.gson.Gson
import kotlinx.android.synthetic.main.layout_meeting_activity_tpsl.*

import java.io.File

class MeetingActivity : BaseMVPActivity<IMeetingView, IMeetingPresenter>(), IMeetingView,
  TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener, OnDownloadListener, AITask.CallBack {

  companion object {
    private const val EXCEPTION_MSG = 0x101
    private const val VIDEO_PREPARED = 0x102

    private const val TAG = "meeting_activity"

    var msgId = 0
  }

  private lateinit var trialHintView: TrialHintView

  private lateinit var dirPath: String
  private lateinit var audioPath: String

  private lateinit var policyNumList: ArrayList<String>

  private var finished = false // 全部完成标识
  var roomId = 0 // 房间号
  private var roomMaxUserNum = 0 // 房间最大参与数
  private lateinit var userId: String
  private var showLocation = false // 是否展示录制地址信息
  private var showTime = false // 是否展示录制时间
  private var currentStep = -1 // 当前步骤
  private lateinit var stepItems: ArrayList<StepItem>
  private var idList: ArrayList<RoleEntity>? = null
  private var docShowConfig: DocShowConfig? = null
  private var speechShowConfig: SpeechShowConfig? = null
  private var forceReadConfig: ForceReadConfig? = null
  private var customerSlide = false // 坐席端是否可以切换文件、步骤
  private lateinit var recordType: String // 录制类型
  private var recordedTime = 0 // 已经进行的录制时长
  private lateinit var recordMode: String // 录制模式

  private var mainHandler: Handler? = null
  /**
   * Volatile because the handler writes this flag and it may be read from other threads.
   */
  @Volatile
  private var videoPrepared = false
  private var stepStartTime = 0 // 步骤开始的录制时长

  private var geoLocations: ArrayList<GeoLocation>? = null
  private var currentSlideUserId: String? = null
  private var pageFrom = "default" // 页面来源
  private var from = "default" // 用户来源
  private var scanDateTime: String? = null // 扫描时间
  private lateinit var appntName: String
  private var appntGender = 0
  private var appntBirthDay: String? = null
  private var appntAge = 0
  var speechSpeed = 1
  private lateinit var originSteps: ArrayList<StepItem>

  private var messageType: String? = null
  private var messageBody: Any? = null // 暂存当前的消息体

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    setContentView(R.layout.layout_meeting_activity_tpsl)

    policyNumList = intent.getStringArrayListExtra("policy_num_list") ?: arrayListOf()

    dirPath = intent.getStringExtra("dir_path") ?: ""
    from = intent.getStringExtra("from") ?: "default"
    pageFrom = intent.getStringExtra("page_from") ?: "default"
    idList = intent.getParcelableArrayListExtra("id_num")
    scanDateTime = intent.getStringExtra("scan_date_time")
    appntName = intent.getStringExtra("applicant_name") ?: ""
    appntGender = intent.getIntExtra("applicant_gender", 0)
    appntBirthDay = intent.getStringExtra("applicant_birthday")
    appntAge = DateUtils.getAge(appntBirthDay)
    // Both record_type and userId are required; a missing extra throws here and the screen never
    // opens.
    recordType = intent.getStringExtra("record_type")!!
    roomId = intent.getIntExtra("roomId", 0)
    roomMaxUserNum = intent.getIntExtra("room_max_user_num", 0) // 房间最大人数，默认 5
    // Any room size outside 1..5, including a missing extra (0), falls back to 5; for example 8
    // becomes 5.
    if (roomMaxUserNum <= 0 || roomMaxUserNum > 5) {
      roomMaxUserNum = 5
    }
    userId = intent.getStringExtra("userId")!!
    currentSlideUserId = userId
    customerSlide = intent.getBooleanExtra("customer_slide", false)
    // Gson returns null for a null JSON string, so every config below stays nullable and is read
    // with safe calls.
    docShowConfig =
      Gson().fromJson(intent.getStringExtra("docShow_config"), DocShowConfig::class.java)
    speechShowConfig =
      Gson().fromJson(intent.getStringExtra("speechShow_config"), SpeechShowConfig::class.java)
    val wc = Gson().fromJson(
      intent.getStringExtra("watermark_config"),
      WatermarkConfig::class.java
    )
    showLocation = wc?.location?.on ?: false // 是否展示地址信息
    showTime = wc?.time?.on ?: false // 是否展示当前时间
    forceReadConfig =
      Gson().fromJson(intent.getStringExtra("force_read_config"), ForceReadConfig::class.java)

    // msgId lives in the companion object, so it is shared by every instance and must restart at 0
    // for each meeting.
    msgId = 0 // 每次开始的时候需要重置

    // Bound to the main looper, so messages posted from any thread update the UI and set
    // videoPrepared on the main thread.
    mainHandler = object : Handler(Looper.getMainLooper()) {
      override fun handleMessage(msg: Message?) {
        when (msg?.what) {
          VIDEO_PREPARED -> {
            videoPrepared = true
          }
          EXCEPTION_MSG -> {
            showExceptionDialog()
          }
        }
      }
    }

    // Initialized before any step can submit a message, including the trial path below.
    MessageManager.instance.init(userId, roomId) // 消息存储

    audioPath = "${getExternalFilesDir("")}/audioFiles"
    val file = File(audioPath)
    if (!file.exists()) {
      file.mkdirs()
    }

    registerBroadcastReceiver()
    initWidget()

    // Trial mode overlays the hint view and starts steps directly, skipping the tip page; both
    // paths still create or enter the meeting.
    if (from == "trial") {
      trialHintView = TrialHintView(this)
      rl_root_tpsl.addView(trialHintView, MATCH_PARENT)
      showNextStep(true)
    } else {
      initTipPage()
    }

    createOrEnterMeeting()
  }

  override fun createTheme(): Int {
    return R.style.AppTheme_Landscape_tpsl
  }

  override fun createPresenter(): IMeetingPresenter {
    return MeetingPresenter(this)
  }

  @SuppressLint("SetTextI18n")
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  private fun initWidget() {
    iv_close_tpsl.setOnClickListener {
      onBackPressed()
    }

    tv_next_step_tpsl.setOnClickListener {
      onNextStep()
    }

    initTime()

    tv_record_time_tpsl.text = "00:00:00" // 录制时长
    // recordedTime is whole seconds since the chronometer base; 65_400 ms elapsed gives 65.
    tv_record_time_tpsl.setOnChronometerTickListener { chronometer ->
      val time = SystemClock.elapsedRealtime() - chronometer.base
      recordedTime = (time / 1000).toInt()
      tv_record_time_tpsl.text = DateUtils.time2CountDown(time / 1000)

      if (showTime) {
        // Local time is the recording start timestamp plus elapsed milliseconds.
        tv_local_time_tpsl.text = "北京时间 " + DateUtils.timestamp2Date(
          DateUtils.date2Timestamp(recordStartTime) + time
        ) // 显示当前时间
      }
    }

    tv_record_time_below_tpsl.text = "00:00:00" // 录制时长
    tv_record_time_below_tpsl.setOnChronometerTickListener { chronometer ->
      val time = SystemClock.elapsedRealtime() - chronometer.base
      tv_record_time_below_tpsl.text = DateUtils.time2CountDown(time / 1000)
    }

    tv_invite_meeting_tpsl.setOnClickListener {
      showInviteRecordDialog()
    }

    // Disabled on click so a second tap cannot send another start request while one is pending.
    tv_start_record_tpsl.setOnClickListener {
      it.setClickState(false)
      prepareStartRecord()
    }
    // Starts disabled, so recording cannot begin until it is enabled again.
    tv_start_record_tpsl.setClickState(false)
  }

  private fun initTime() {
    tv_local_time_tpsl.showVisibility(showTime)
  }

  private fun checkAllGeo() {
    val result = ll_meeting_member.checkGeo()
    if (result) {
      verifyRecordStart()
    } else {
      showRemoteGeoFailDialog()
    }
  }

  private fun prepareStartRecord() {
    // With the location watermark on, every member's location must pass before the start request
    // is sent.
    if (showLocation) { // 查询录制信息需要的地址数据
      checkAllGeo()
    } else {
      verifyRecordStart()
    }
  }

  private fun verifyRecordStart() {
    recordMode = if (isSelfRead()) "5" else "6"

    val request = MeetingVerifyRecordStartRequest(
      Configs.agentInfo.agentCode,
      Configs.agentInfo.agentType,
      Configs.source,
      StringUtils.policyNum2Str(policyNumList),
      recordMode,
      roomId,
      geoLocations
    )
    presenter.verifyRecordStart(request)
  }

  private fun submitSpeechContent() {
    val contentList = ArrayList<StepSpeechContent>()

    // Built from originSteps, not stepItems. If talkTTS is null, the TTS text stays null instead
    // of holding only the question.
    originSteps.forEach { step ->
      contentList.add(
        StepSpeechContent(
          step.isRead,
          step.stepID,
          step.stepName,
          step.talkContent + step.question,
          ((step.talkTTS?.plus(step.question)))
        )
      )
    }

    val request = SpeechContentRequest(
      StringUtils.policyNum2Str(policyNumList),
      recordType,
      roomId,
      contentList,
      speechSpeed
    )

    presenter.submitSpeechContent(request)
  }

  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  private fun startSteps() { //步骤进行中
    // Once everything is finished, further step changes are ignored.
    if (finished) return

    // The speech layout is switched in only when the first step starts.
    if (currentStep == 0) {
      showSpeechLayout()
    }

    Log.d(TAG, "currentStep = $currentStep")

    // Moving past the last step shows the preview and clamps currentStep to the last index; with 4
    // steps, 4 becomes 3.
    if (currentStep >= stepItems.size) {
      showPreviewResult()
      currentStep = stepItems.size - 1
      return
    }

    val stepItem = stepItems[currentStep]

    // The step number is 1-based; index 2 of 5 shows "3/5".
    val stepNum = "${currentStep + 1}/${stepItems.size}"
    tv_step_num_tpsl.text = stepNum
    tv_speech_title_tpsl.text = stepItem.stepName + " ($stepNum)"

    val substring = stepItem.talkContent + stepItem.question + "\n\n\n\n"

    tv_speech_content_tpsl.text = substring

    // Records the recording second at which this step began.
    stepStartTime = recordedTime
    // Each new step gives slide control back to the local user.
    currentSlideUserId = userId

    val list = ArrayList<String>()
    // Signer names are collected only when the step shows a document; an empty list is sent as
    // null.
    stepItem.docShow?.signers?.forEach { signer -> list.add(signer.person.name) }

    // Stored in fields so submitMessage sends this step's talk message.
    messageType = "talk"
    messageBody = SpeechMessageBody(
      stepItem.stepID, stepItem.stepName, stepItem.stepType(), stepItem.docShow?.needSign,
      stepNum, stepItem.isRead, if (list.isEmpty()) null else list
    )
    submitMessage()
  }
}
