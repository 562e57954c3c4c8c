/*
 * Runs a multi-party recorded meeting. It joins a real-time audio/video room, takes the local user
 * through pre-recording checks, records the screen together with the mixed room audio, then walks
 * through a server-supplied script step by step before handing the result to an upload screen.
 * Control moves as a callback chain: each user action calls a presenter method, and the matching
 * Succ or Fail callback here starts the next stage (init, identity check, start verification, step
 * fetch, script upload, screen-capture consent, recording). During recording, startSteps,
 * submitMessageSucc, startTask and endSteps loop over stepItems, with currentStep as the shared
 * cursor and results collecting one StepIndex per step. Speech recognition over the websocket and
 * remote electronic signing both end in endSteps, and the finished flag set by exit stops the
 * dialog builders and the step logic.
 */
package com.evletix.life.tpsl_sdk.rtc

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.dialog.BackHomeWarningDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.extensions.bringToFrontWithVisibility
import com.evletix.life.tpsl_sdk.extensions.normalize2SpecLength
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.setScaleAnim
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.record.download.DownloadManager
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.model.VideoModel
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.SpeechRecognitionTask
import com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView
import com.evletix.life.tpsl_sdk.record.ui.PreviewResultView
import com.evletix.life.tpsl_sdk.record.ui.SpeechRecognitionSuccView
import com.evletix.life.tpsl_sdk.record.ui.TrialHintView
import com.evletix.life.tpsl_sdk.record.websocket.SimpleListener
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.contract.MeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.message.ControlMessageBody
import com.evletix.life.tpsl_sdk.rtc.message.MessageManager
import com.evletix.life.tpsl_sdk.rtc.message.SpeechMessageBody
import com.evletix.life.tpsl_sdk.rtc.message.SpeechRecogMessageBody
import com.evletix.life.tpsl_sdk.rtc.model.entity.MemberEntity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingCallback
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDef
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.record.MeetingRecordManager
import com.evletix.life.tpsl_sdk.rtc.record.SpeechRecognitionRunnable
import com.evletix.life.tpsl_sdk.rtc.share.WeChatManager
import com.evletix.life.tpsl_sdk.rtc.ui.MeetingMemberLayout
import com.evletix.life.tpsl_sdk.rtc.ui.MeetingVideoView
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.rtc.ui.ScrollRelativeLayout
import com.evletix.life.tpsl_sdk.rtc.ui.SpeechRecognitionView
import com.evletix.life.tpsl_sdk.service.WSManager
import com.evletix.life.tpsl_sdk.service.model.AICheck
import com.evletix.life.tpsl_sdk.service.model.Answerer
import com.evletix.life.tpsl_sdk.service.model.DocShowConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignInfo
import com.evletix.life.tpsl_sdk.service.model.ForceReadConfig
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.IdentityVerificationItem
import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartRequest
import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartResponse
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.RecordResult
import com.evletix.life.tpsl_sdk.service.model.RecordSteps
import com.evletix.life.tpsl_sdk.service.model.ShareRoomRequest
import com.evletix.life.tpsl_sdk.service.model.ShareRoomResponse
import com.evletix.life.tpsl_sdk.service.model.SignedDocs
import com.evletix.life.tpsl_sdk.service.model.SpeechContentRequest
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogInit
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogInitContent
import com.evletix.life.tpsl_sdk.service.model.SpeechRecogResponse
import com.evletix.life.tpsl_sdk.service.model.SpeechShowConfig
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.StepSpeechContent
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageResponse
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.UploadIDPicture
import com.evletix.life.tpsl_sdk.service.model.UploadPicture
import com.evletix.life.tpsl_sdk.service.model.UploadVideo
import com.evletix.life.tpsl_sdk.service.model.UserGeo
import com.evletix.life.tpsl_sdk.service.model.UserLocationRequest
import com.evletix.life.tpsl_sdk.service.model.WatermarkConfig
import com.evletix.life.tpsl_sdk.service.response.Response
import com.evletix.life.tpsl_sdk.trial.TrialActivity
import com.evletix.life.tpsl_sdk.upload.UploadActivity
import com.evletix.life.tpsl_sdk.utils.AudioFrameConfig
import com.evletix.life.tpsl_sdk.utils.CHECKTYPE
import com.evletix.life.tpsl_sdk.utils.COMMAND
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DateUtils
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.LocationUtils
import com.evletix.life.tpsl_sdk.utils.ROLE
import com.evletix.life.tpsl_sdk.utils.SpeechSpeed
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.ThreadPoolManager
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.liteav.audio.TXAudioEffectManager
import com.tencent.trtc.TRTCCloudDef
import java.io.File
import kotlinx.android.synthetic.main.layout_meeting_activity_tpsl.*

/**
 * 双录界面
 */
class MeetingActivity : BaseMVPActivity<IMeetingView, IMeetingPresenter>(), IMeetingView,
    TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener, OnDownloadListener,
    AITask.CallBack {
    // Constants and one mutable counter held at class level, so msgId outlives a single activity
    // instance.
    companion object{
        /**
         * Same value as the -227 dp limit that setSpeechLayout and smoothScroll hard-code as the
         * collapsed right margin of the speech panel.
         */
        const val SPEECH_MARGIN_RIGHT = -227f
        /**
         * Shared across instances; onCreate sets it back to 0 before each meeting.
         */
        var msgId = 0
        /**
         * The two what codes handled by mainHandler: EXCEPTION_MSG opens the exception dialog, and
         * VIDEO_PREPARED lets audio frames flow to the recorder and recognizer.
         */
        private const val EXCEPTION_MSG = 0x101
        private const val VIDEO_PREPARED = 0x102

        /**
         * Log tag; several log calls below spell out the same text literally.
         */
        private const val TAG = "meeting_activity"
    }



    // Set on the main looper when VIDEO_PREPARED arrives and read by the audio-frame callbacks,
    // hence volatile; no audio reaches the recorder or the recognizer before it turns true.
    @Volatile
    private var videoPrepared = false

    // True from a type 1 websocket message until the recognition task ends or succeeds; it gates
    // forwarding of mic and playback frames to speechRecognitionRunnable.
    @Volatile
    private var startSpeechRecognition = false

    // Recording length in whole seconds, copied from recordedTime in stopRecording and sent as the
    // video length in createRecordResult.
    private var videoLength = 0;

    // User currently allowed to slide the shared document; reset to the local user at each step
    // start and changed only after the server accepts a slide-authorize message.
    private lateinit var currentSlideUserId: String

    // Starts true and is overwritten in initSucc from speechShowConfig.on; it feeds isSelfRead, so
    // any read before initSucc sees the default.
    private  var isBroadcast = true

    // Last recognized answer text, waiting to be sent with a failed recognition message; cleared
    // when a success result arrives.
    private var voiceText: String? = null
    // Shared meeting instance set in createOrEnterMeeting and dropped in onDestroy; calls use ?.
    // because it is null before and after that span.
    internal var trtcMeeting: TRTCMeeting? = null

    /**
     * Shows the Next button once posted. Handler.removeCallbacks matches by identity, so
     * cancelling this leaves electronicNextStepRunnable scheduled.
     */
    private val nextStepRunnable: Runnable = object : Runnable {
        override fun run() {
            showNextStep(true)
        }
    }
    // Main-looper handler that runs the delayed step and signing runnables and handles
    // VIDEO_PREPARED and EXCEPTION_MSG; it is also handed to MeetingRecordManager.startRecording.
    internal lateinit var mainHandler: Handler

    private var speechRecognitionView: SpeechRecognitionView? = null
    private var preRecordHintView:PreRecordHintView? = null
    // True while the video area is shrunk for document signing; slide authority can be transferred
    // only in this state.
    private var isTinyWindow = false
    // Type of the last message built for submitMessage ("talk" or "sr"); submitMessageFail reads
    // it to decide whether to offer retry or skip.
    private var messageType = "talk"
    private val organCode = Configs.agentInfo.orgCode
    // One StepIndex per step, filled in getRecordStepsSucc; each stepList keeps the newest result
    // at index 0, which the preview and the final record result read.
    private val results = arrayListOf<StepIndex>()
    // Room members' locations from getUserGeoSucc; sent with the record-start verification and
    // copied into the record result.
    private var geoLocations: ArrayList<GeoLocation>? = null
    // Set just before the kick dialog opens; the dialog's confirm handler reads it at click time,
    // so one dialog instance serves every member.
    private lateinit var kickoutUserId: String

    // Request code matched against the screen-capture consent result in onActivityResult.
    private val REQUEST_CODE = 256
    // Steps currently being played; after a preview it is narrowed to the steps picked for replay,
    // while originSteps keeps the full list.
    private lateinit var stepItems: ArrayList<StepItem>
    private lateinit var originSteps: ArrayList<StepItem>
    internal var roomId = 0

    var isSelfSpeech = false
    private var audioDownloadFailDialog: BaseSelectDialog? = null
    private var audioDownloadFailUrl: String? = null
    // Null until a recognition result arrives, false for a failed answer and true once the server
    // reports success; sent as the success flag of the sr message.
    private var speechRecogSucc: Boolean? = null
    // Starts true; a failed finish notification sets it false, so the next Next tap retries
    // stopRequest instead of moving through steps.
    private var recordFinishNotifySucc = true

    private var docShowConfig: DocShowConfig? = null
    private var idList: java.util.ArrayList<RoleEntity>? = null
    // Step cursor: -1 means recording has not started and Next runs the pre-recording flow; when
    // the last step ends it is held at the last index while the preview shows.
    private var currentStep = -1

    // Set once screen capture is granted; from then on members get no delete icon, and returning
    // to the activity shows the interruption dialog.
    private var isRecording = false
    private var from = "default"
    // Set by verifyIdentityCheckSucc; joins and leaves enable the start button only when this is
    // true and another member is present.
    private var identityCheckSucc = false
    private var identityCheckResult: ArrayList<IdentityVerificationItem>? = null
    // Check type of the running step, reset to NO_CHECK by startTask; onNextStep and skipStep
    // branch on it.
    private var currentCheckType = -1
    private lateinit var policyNumList: ArrayList<String>
    // Id for the next clip played into the meeting; incremented after each clip completes so every
    // clip gets its own id.
    private var musicId = 0
    // Whether the speech panel is collapsed; autoScroll and the scroll listener update it together
    // with the margin animation.
    private var isHide = true
    private var customerSlide = false

    // The local member is added first in createOrEnterMeeting, so index 0 holds the view the
    // camera preview renders into; the list size is used as the member count.
    private var memberList: ArrayList<MemberEntity> = ArrayList<MemberEntity>()
    // Lookup from user id to member, used to attach remote video views and to remove members.
    private var memberMap = HashMap<String, MemberEntity>()

    private var getLocalGeoFailDialog : BaseSelectDialog? = null
    private var getRemoteGeoFailDialog : BaseSelectDialog? = null
    private var exceptionDialog : BackHomeWarningDialog? = null
    private var backHomeWarningDialog : BackHomeWarningDialog? = null
    private var appntGender = 0
    private var appntBirthDay: String? = null
    // Clamped to 1..5 in onCreate; onUserEnterRoom ignores joins once memberList, which counts the
    // local user, reaches this size.
    private var roomMaxUserNum = 0
    private var appntAge = 0
    private var scanDateTime : String? = null

    // Seconds since recording started, updated on each chronometer tick; step start, speech end
    // and step end times are all stamped from it.
    private var recordedTime = 0
    // Reported by the signing view through onNext; startElectronicSign checks it when deciding
    // whether to skip the shrink animation.
    private var isSigning = false

    private var showTime = false

    private var messageExceptionDialog: BaseSelectDialog? = null
    private var kickoutDialog : BaseSelectDialog? = null
    private var warningDialog : BaseSelectDialog? = null
    private var inviteRecordDialog : BaseSelectDialog? = null
    private var stopRecordDialog : BaseSelectDialog? = null
    private var speechShowConfig: SpeechShowConfig? = null
    private var forceReadConfig: ForceReadConfig? = null
    // Set by exit; startSteps, endSteps, onTaskFinished and every dialog show method return early
    // once it is true.
    private var finished = false
    private var showLocation = false

    // Value of recordedTime when the current step began.
    private var stepStartTime = 0
    // Value of recordedTime when the step's audio finished playing; endSteps resets it, so a step
    // without audio reports 0.
    private var speechFinishTime = 0
    // Running AI task of the current step; stopTask stops and clears it.
    private var currentTask: AITask? = null
    // Created on the first type 1 websocket message and reused by later steps; onDestroy calls
    // exit on it.
    private var speechRecognitionRunnable: SpeechRecognitionRunnable? = null
    internal var speechSpeed = SpeechSpeed.HIGH
    private lateinit var recordStartTime: String
    private var messageBody: Any? = null
    private lateinit var recordType: String
    // Posted 30 s after a QR scan when signing asks for a Next button; removed when signing
    // completes or the step ends.
    private val electronicNextStepRunnable = ElectronicNextStepRunnable(this)
    private var pageFrom = "default"
    // Created once and registered with WSManager; each recognition step only rebinds its param,
    // which the callbacks compare with the current step.
    private var websocketListener : SimpleListener? = null
    // In trial mode the first Next tap only removes the trial hint and opens the tip page; this
    // flag makes that happen once.
    private var trialGide = true

  private lateinit var trialHintView: TrialHintView
  private lateinit var dirPath: String
  private lateinit var audioPath: String
  private lateinit var userId: String
  private lateinit var recordMode: String // 录制模式
  private lateinit var appntName: String
    // Kept as a field because recordFinishNotifySucc reads its recordDateTime when starting the
    // upload screen.
    private lateinit var notifyRequest: RecordNotifyRequest
    /** 录制唯一编号 */
    private lateinit var recordingNo: String
    /** 合同号*/
    private lateinit var contNo: String
    private lateinit var projectionManager: MediaProjectionManager
    private lateinit var faceRecogInfo: AICheck
    // Remaining script audio clips of the current step; the head entry is downloaded, played, and
    // removed when its playback completes.
    private lateinit var audioUrls: ArrayList<String>
    // Signing view for the current document step; null outside signing and cleared in onNext.
    internal var remoteSignView: RemoteSignView? = null

    // The local side reads the script itself when not broadcasting or when it is the speaker
    private fun isSelfRead(): Boolean = !isBroadcast || isSelfSpeech

    // 监听电量、耳机、蓝牙、音量和网络变化，刷新录制前检测提示
    private var mReceiver = object : BroadcastReceiver() {
        // Each branch acts only while preRecordHintView is attached to the root layout, so events
        // after the tip page is removed change nothing.
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (TextUtils.isEmpty(action)) {
                return
            }
            if (TextUtils.equals(action, Intent.ACTION_BATTERY_CHANGED)) {
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckBattery()
                }
            } else if(TextUtils.equals(action, AudioManager.ACTION_HEADSET_PLUG)) {
                // Headset plug state extra: 0 means unplugged and 1 plugged; the -999 default
                // matches neither and is ignored.
                val status = intent!!.getIntExtra("state", -999)
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    if (status == 0) {
                        preRecordHintView?.wiredHeadsetConnectChange(false)
                    } else if (status == 1) {
                        preRecordHintView?.wiredHeadsetConnectChange(true)
                    }
                }

            }else if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // Only the adapter turning off is reported here; a headset becoming usable is
                // reported by the connection-state branch below.
                val state = intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, -999)
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    if (state == BluetoothAdapter.STATE_OFF) {
                        preRecordHintView?.bluetoothHeadsetConnectChange(false)
                    }
                }
            }else if (TextUtils.equals(action, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
            {
                // Connected and disconnected states update the hint; intermediate states such as
                // connecting are ignored.
                val state = intent!!.getIntExtra(BluetoothProfile.EXTRA_STATE, -999)
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        preRecordHintView?.bluetoothHeadsetConnectChange(true)
                    }else if (state == BluetoothHeadset.STATE_DISCONNECTED)
                    {
                        preRecordHintView?.bluetoothHeadsetConnectChange(false)
                    }
                }
            }else if (TextUtils.equals(action, "android.media.VOLUME_CHANGED_ACTION"))
            {
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckVolume()
                }
            }else if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION))
            {
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckNetwork()
                }
            }
        }
    }


  // Reads all setup values from the intent before building views, since initWidget, the tip page
  // and the meeting setup use them; record_type and userId are required and throw when missing.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Keeps the display on for the whole activity so the screen does not time out during
    // recording.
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
    // Age decides the default speech speed in initFirstPage.
    appntAge = DateUtils.getAge(appntBirthDay)
    recordType = intent.getStringExtra("record_type")!!
    roomId = intent.getIntExtra("roomId", 0)
    roomMaxUserNum = intent.getIntExtra("room_max_user_num", 0) // 房间最大人数，默认 5
    // Out-of-range values fall back to 5, e.g. 0 or 8 both become 5 while 3 stays 3.
    if (roomMaxUserNum <= 0 || roomMaxUserNum > 5) {
      roomMaxUserNum = 5
    }
    userId = intent.getStringExtra("userId")!!
    currentSlideUserId = userId
    customerSlide = intent.getBooleanExtra("customer_slide", false)
    // Each JSON extra may be absent; Gson then returns null and later readers use ?. with
    // defaults.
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

    msgId = 0 // 每次开始的时候需要重置

    // Only the two message codes from the companion object are handled; anything else is ignored.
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

    MessageManager.instance.init(userId, roomId) // 消息存储

    // Folder for downloaded script audio, created up front so downloads can write into it;
    // recordFinishNotifySucc deletes it after a successful finish.
    audioPath = "${getExternalFilesDir("")}/audioFiles"
    val file = File(audioPath)
    if (!file.exists()) {
      file.mkdirs()
    }

    // Both receivers are registered before any view work and unregistered in onDestroy.
    registerBroadcastReceiver()
    initWidget()

    // Trial mode first shows its hint with Next visible, and onNextStep later swaps it for the tip
    // page; otherwise the tip page shows at once.
    if (from == "trial") {
      trialHintView = TrialHintView(this)
      rl_root_tpsl.addView(trialHintView, MATCH_PARENT)
      showNextStep(true)
    } else {
      initTipPage()
    }

    // Joins the room last, after the member layout and controls are set up.
    createOrEnterMeeting()
  }

  override fun createTheme(): Int {
    return R.style.AppTheme_Landscape_tpsl
  }

  override fun createPresenter(): IMeetingPresenter {
    return MeetingPresenter(this)
  }

  // Wires the fixed controls. The start button begins disabled and is enabled by
  // verifyIdentityCheckSucc or a member join; each tap disables it again until a failure callback
  // gives it back.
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
    // Derives recordedTime in whole seconds from the chronometer base, e.g. 125,400 ms elapsed
    // gives 125, and shows the text from DateUtils.time2CountDown.
    tv_record_time_tpsl.setOnChronometerTickListener { chronometer ->
      val time = SystemClock.elapsedRealtime() - chronometer.base
      recordedTime = (time / 1000).toInt()
      tv_record_time_tpsl.text = DateUtils.time2CountDown(time / 1000)

      // The shown clock is the server start time plus elapsed time, so it follows server time
      // rather than the device clock.
      if (showTime) {
        tv_local_time_tpsl.text = "北京时间 " + DateUtils.timestamp2Date(
          DateUtils.date2Timestamp(recordStartTime) + time
        ) // 显示当前时间
      }
    }

    tv_record_time_below_tpsl.text = "00:00:00" // 录制时长
    // Second chronometer, started with the same base in startTiming; it only updates its own text.
    tv_record_time_below_tpsl.setOnChronometerTickListener { chronometer ->
      val time = SystemClock.elapsedRealtime() - chronometer.base
      tv_record_time_below_tpsl.text = DateUtils.time2CountDown(time / 1000)
    }

    tv_invite_meeting_tpsl.setOnClickListener {
      showInviteRecordDialog()
    }

    // Disabled at once to block repeated taps; each failure callback in the start chain turns it
    // back on.
    tv_start_record_tpsl.setOnClickListener {
      it.setClickState(false)
      prepareStartRecord()
    }
    tv_start_record_tpsl.setClickState(false)
  }

  private fun initTime() {
    tv_local_time_tpsl.showVisibility(showTime)
  }

  // The member layout reports whether every member's location is known; only then is the start
  // verified, otherwise the retry dialog opens.
  private fun checkAllGeo() {
    val result = ll_meeting_member.checkGeo()
    if (result) {
      verifyRecordStart()
    } else {
      showRemoteGeoFailDialog()
    }
  }

  // With the location watermark on, all member locations must be known before the start request is
  // sent.
  private fun prepareStartRecord() {
    if (showLocation) { // 查询录制信息需要的地址数据
      checkAllGeo()
    } else {
      verifyRecordStart()
    }
  }

  // First request of the start chain; verifyRecordStartSucc continues by fetching the steps.
  private fun verifyRecordStart() {
    // Mode "5" for self-read and "6" otherwise; the same value later goes into the finish
    // notification.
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

  // Sends every step of originSteps, not the possibly narrowed stepItems, with the chosen speech
  // speed; success moves on to the screen-capture request.
  private fun submitSpeechContent() {
    val contentList = ArrayList<StepSpeechContent>()

    // Text is talkContent followed by question; the TTS text is null when talkTTS is null, because
    // plus is only called on a non-null value.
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

  // Shows the current step and announces it to the room as a talk message; submitMessageSucc
  // continues with audio playback or startTask. With currentStep past the end it opens the preview
  // instead.
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  private fun startSteps() { //步骤进行中
    if (finished) return

    // Step 0 starts both the first run and each replay after the preview, so the speech panel is
    // reset then.
    if (currentStep == 0) {
      showSpeechLayout()
    }

    Log.d(TAG, "currentStep = $currentStep")

    // Keeps currentStep a valid index, e.g. with 8 steps index 8 becomes 7, so later
    // stepItems[currentStep] reads stay in range while the preview is open.
    if (currentStep >= stepItems.size) {
      showPreviewResult()
      currentStep = stepItems.size - 1
      return
    }

    val stepItem = stepItems[currentStep]

    // For the third of eight steps this gives "3/8", used in the counter, the title and the
    // message body.
    val stepNum = "${currentStep + 1}/${stepItems.size}"
    tv_step_num_tpsl.text = stepNum
    tv_speech_title_tpsl.text = stepItem.stepName + " ($stepNum)"

    val substring = stepItem.talkContent + stepItem.question + "\n\n\n\n"

    tv_speech_content_tpsl.text = substring

    // Steps are timed in seconds since recording start, read from the chronometer-driven counter.
    stepStartTime = recordedTime
    currentSlideUserId = userId

    val list = ArrayList<String>()
    // Signer names of a document step; an empty list is sent as null.
    stepItem.docShow?.signers?.forEach { signer -> list.add(signer.person.name) }

    messageType = "talk"
    messageBody = SpeechMessageBody(
      stepItem.stepID, stepItem.stepName, stepItem.stepType(), stepItem.docShow?.needSign,
      stepNum, stepItem.isRead, if (list.isEmpty()) null else list
    )
    // Shows the loading dialog; the reply arrives in submitMessageSucc or submitMessageFail.
    submitMessage()
  }

    /**
     * 按当前步骤的配置启动对应任务
     */

    private fun startTask() {
        // Requires currentStep in range. Document steps go to signing, self-read steps and steps
        // without checks only reveal Next, and the first postCheck entry decides the rest.
        val configStepItem = stepItems[currentStep]
        // Reset first so that any step without a check makes onNextStep record a passing result
        // and advance.
        currentCheckType = CHECKTYPE.NO_CHECK
        if (configStepItem.docShow != null) {
            startElectronicSign()
        } else if (isSelfRead()) {
            showNextStep(true)
        } else if (configStepItem.postCheck.isEmpty()) {
            showNextStep(true)
        } else {
            when (configStepItem.postCheck[0].checkType) {
                CHECKTYPE.SPEECH ->  {
                    // 实时语音对话分析
                    currentCheckType = CHECKTYPE.SPEECH
                    messageType = "sr"
                    messageBody = SpeechRecogMessageBody(stepItems[currentStep].stepID,
                        configStepItem.postCheck[0].screenTips)
                    // Sent without the loading dialog; its success reply starts
                    // startSpeechRecognitionTask.
                    submitMessage(false)
                }
                CHECKTYPE.AUTO_JUMP -> {
                    currentCheckType = CHECKTYPE.AUTO_JUMP
                    // onNextStep sees AUTO_JUMP, records a result flagged for the preview and
                    // moves on without waiting for a tap.
                    onNextStep()
                }
                else -> showNextStep(true)
            }
        }
    }

    /**
     * 开始实时语音识别，通过websocket获取识别结果并展示
     */
    private fun startSpeechRecognitionTask() {
        // Starts recognition for the current step: creates and starts the task, schedules the Next
        // button as a 5 s fallback, and makes sure one websocket listener is registered and bound
        // to this step.
        val stepItem = stepItems[currentStep]
        val task = SpeechRecognitionTask(this, stepItem, stepStartTime, speechFinishTime)

        // Kept so stopTask, called from onNextStep or skipStep, can stop this task.
        currentTask = task

        // 5秒后自动进入下一步
        mainHandler?.postDelayed(nextStepRunnable, 5000)

        // 监听websocket消息
        if(websocketListener == null) {
            websocketListener = object : SimpleListener(){
                /**
                 * 监听接收到消息
                 */
                override fun <T : Any?> onMessage(msg: String?, data: T) {
                    if(msg == null) return

                    // Messages are handled only when the listener's param is the current step
                    // item, so replies that arrive after the step changed are dropped.
                    val stepItemParam = getParam()
                    if (stepItemParam is StepItem && stepItemParam == stepItems[currentStep]) {
                        try {
                            val responseType = object : TypeToken<Response<SpeechRecogResponse>>() {}.type
                            val resp = Gson().fromJson<Response<SpeechRecogResponse>>(msg, responseType)
                            if (resp != null && resp.isSuccess && resp.data != null) {
                                // Type 1 means the answer began: the recognizer runnable is
                                // submitted once to the fixed pool, and the flag lets audio frames
                                // reach it.
                                if (resp.data?.type == 1) {
                                    // 开始回答
                                    if (speechRecognitionRunnable == null) {
                                        speechRecognitionRunnable = SpeechRecognitionRunnable()
                                        ThreadPoolManager.getFixedThreadPool().submit(speechRecognitionRunnable)
                                    }
                                    startSpeechRecognition = true
                                } else if (resp.data?.type == 2) {
                                    // Once the task has succeeded, later results for the same step
                                    // are ignored.
                                    if(currentTask is SpeechRecognitionTask &&
                                        (currentTask as SpeechRecognitionTask).recognitionSucc()) return
                                    // 获取最后一次语音对话结果
                                    val voiceText = resp.data?.result?.voiceText ?: ""
                                    // Only the on-screen text is shortened with
                                    // normalize2SpecLength(32); the full text is kept for the
                                    // message.
                                    val recognitionText = voiceText.normalize2SpecLength(32)

                                    speechRecognitionView?.setRecognitionResult(recognitionText)
                                    this@MeetingActivity.voiceText = resp.data?.result?.voiceText
                                    // Each result is first treated as failed and its message is
                                    // scheduled 200 ms later; a success in the same message
                                    // removes every pending send and reports success at once.
                                    speechRecogSucc = false
                                    // 处理message
                                    mainHandler?.postDelayed(submitSpeechRecogRunnable, 200)
                                    if (resp.data?.success == true) {
                                        mainHandler?.removeCallbacks(submitSpeechRecogRunnable)
                                        this@MeetingActivity.voiceText = null
                                        speechRecogSucc = true
                                        submitSpeechRecogMessage()
                                        // Success also removes the 5 s Next-button fallback.
                                        mainHandler?.removeCallbacks(nextStepRunnable)
                                        (currentTask as? SpeechRecognitionTask)?.recognizeSucc()
                                    }
                                }
                            }
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                }

                // On connection the init request for the current step is sent with the answerer's
                // identity, the expected answer and PCM audio at AudioFrameConfig.SAMPLE_RATE.
                override fun onConnected() {
                    val stepItemParam = getParam()
                    if (stepItemParam is StepItem && stepItemParam == stepItems[currentStep]) {
                        // 发送开始识别信息
                        val stepItem = stepItems.get(currentStep)
                        if ( stepItem.postCheck.isEmpty()) return
                        val activityConfigCheck = stepItem.postCheck.get(0)
                        // vaR is required here; a speech check without it throws.
                        val config = activityConfigCheck.vaR!!
                        val answerer = Answerer(config.answerer.role, config.answerer.name, config.answerer.gender,
                            config.answerer.birthday, config.answerer.certiType, config.answerer.certiCode)
                        val content = SpeechRecogInitContent(answerer, config.expectedAnswer, "pcm", AudioFrameConfig.SAMPLE_RATE)
                        val speechRecogInit = SpeechRecogInit(1, content)
                        WSManager.instance.send(Gson().toJson(speechRecogInit))
                    }
                }

            }
            // Registered only when the listener is first created; later steps reuse it.
            WSManager.instance.setListener(websocketListener!!)
        }

        // Rebinding the existing listener to this step makes the checks in onMessage and
        // onConnected match it.
        websocketListener!!.setParam(stepItem)
        task.callBack(this)
        task.start()
    }



    // Sends the latest recognition outcome of the current step: the success flag from
    // speechRecogSucc and voiceText, which is null after a success.
    internal fun submitSpeechRecogMessage() {
        // 提交语音识别消息
        messageType = "sr"

        messageBody = SpeechRecogMessageBody(stepItems[currentStep].stepID,
            success = speechRecogSucc, voiceText = voiceText)
        presenter.submitSpeechRecogMessage(MessageManager.instance.createMessageRequest(messageBody, messageType))
    }



    /**
     * 显示语音识别面板，并支持滑动/点击展开收起
     */
    private fun showSpeechLayout() {
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.VISIBLE
        // A step marked isReadFlag that is not self-read starts collapsed, pushed 227 dp off to the
        // right; otherwise it starts open.
        if(!isSelfRead() && stepItems[currentStep].isReadFlag) {
            isHide = true
            setSpeechLayout(DisplayUtils.dip2px(this, 227f))
        } else {
            isHide = false
            setSpeechLayout(0)
        }
        // Dragging moves the panel by the drag offset; on release a leftward drag snaps it fully
        // open and a rightward one collapses it, while a zero offset leaves it where it is.
        findViewById<ScrollRelativeLayout>(R.id.rl_meeting_tpsl).setOnScrollListener(object : ScrollRelativeLayout.OnScrollListener{
            override fun onMove(offset: Float) {
                setSpeechLayout(offset.toInt())
            }

            override fun onRelease(offset: Float) {
                if (offset == 0f) return
                smoothScroll(offset < 0)
                isHide = offset > 0
            }
        })
        // The arrow toggles between fully open and fully collapsed.
        findViewById<ImageView>(R.id.iv_arrow_speech_tpsl).setOnClickListener {
            autoScroll()
        }
    }

    // With onlyHide true the panel only collapses, and an already collapsed panel is left alone;
    // otherwise it toggles.
    private fun autoScroll(onlyHide : Boolean = false) {
        if (onlyHide) {
            if (!isHide) {
                smoothScroll(false)
                isHide = true
            }
        } else {
            smoothScroll(isHide)
            isHide = !isHide
        }
    }

    // Moves the panel by changing its right margin, clamped to [-227 dp, 0]: from 0, an offset of
    // 50 px gives -50 px, and an offset of -80 px gives 80 px, which is clamped to 0.
    private fun setSpeechLayout(offset : Int) {
        val rl = findViewById<RelativeLayout>(R.id.rl_speech_tpsl)
        val rlParams = rl.layoutParams as RelativeLayout.LayoutParams
        var marseX = rlParams.rightMargin - offset
        if (marseX > 0) {
            marseX = 0
        } else if (marseX < DisplayUtils.dip2px(this, -227f)) {
            marseX = DisplayUtils.dip2px(this, -227f)
        }
        rlParams.rightMargin = marseX
        rl.layoutParams = rlParams
    }

    // Animates the right margin over 200 ms: true opens the panel to margin 0 and false collapses
    // it to -227 dp; the same params object is changed and reapplied on every frame.
    private fun smoothScroll(direction: Boolean) {
        val rl = findViewById<RelativeLayout>(R.id.rl_speech_tpsl)
        val rlParams = rl.layoutParams as RelativeLayout.LayoutParams
        val currentMarge = rlParams.rightMargin
        val anim: ValueAnimator
        if (!direction) {
            anim = ValueAnimator.ofInt(currentMarge, DisplayUtils.dip2px(this, -227f))
        } else {
            anim = ValueAnimator.ofInt(currentMarge, 0)
        }
        anim.repeatCount = 0
        anim.duration = 200
        anim.addUpdateListener { animation ->
            rlParams.rightMargin = animation.getAnimatedValue() as Int
            rl.setLayoutParams(rlParams)
        }
        anim.start()
    }


    // With no running task only the null assignment happens.
    private fun stopTask() {
        //关闭当前任务
        currentTask?.stop()
        currentTask = null
    }

    // Lists the newest result of each step, then lets the user pick steps to replay or end the
    // recording.
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showPreviewResult() {
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.GONE
        val previewResultView = PreviewResultView(this)
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).bringToFront()
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).removeAllViews()
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).addView(previewResultView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (results.isEmpty()) {
            previewResultView.setEmptyResult()
        } else {
            val realResults = ArrayList<PreviewResult>()
            results.forEach {
                // A step that never produced a result gets a failed placeholder with a fixed
                // reason, with the document fields filled only for document steps; it is added to
                // results, so later reads see it too.
                if (it.stepList.size == 0) {
                    for (item in stepItems) {
                        if (item.stepID == it.stepID) {
                            it.stepList.add(PreviewResult(item.stepID, item.stepName, 0, 0, true, false, "其他", if (item.docShow != null) false else null,
                                if (item.docShow != null) item.docShow!!.needSign else null, if (item.docShow != null) "其他" else null))
                            break
                        }
                    }
                }
                // Index 0 holds the newest result of the step.
                realResults.add(it.stepList[0])
            }
            previewResultView.setResult(realResults)
        }
        // A non-empty selection keeps the chosen steps in their original order and replays them
        // from step 0; an empty selection offers to stop.
        previewResultView.setOnConfirmListener {
            if (it.size != 0) {
                //开始预览
                stepItems = ArrayList(originSteps.filter { originItem ->
                    it.any{ it.stepID == originItem.stepID }
                })
                currentStep = 0
                findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.VISIBLE
                startSteps()
            } else {
                //结束录制，提示无效流程
                showStopRecordDialog()
            }
            findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.GONE
        }
    }

    // Handles Next in every phase: retrying a failed finish notification, the pre-recording flow
    // while currentStep is -1, and step progress afterwards.
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun onNextStep() {
        if (!recordFinishNotifySucc) {
            showNextStep(false)
            stopRequest()
            return
        }
        showNextStep(false)
        if (currentStep == -1) {
            // In trial mode the first tap only swaps the trial hint for the tip page; later taps
            // start init.
            if (from == "trial" && trialGide) {
                //测试版录制开始，做引导页
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(trialHintView)
                trialGide = false
                initTipPage()
            } else {
                //开始录制
                showLoading("处理中...")
                // The loading dialog is removed by initSucc, by initFail, or by closing the
                // location dialog.
                if (showLocation) {
                    prepareLocalGeo()
                } else {
                    presenter.init()
                }
            }
        } else {
            // Steps without a check, and auto-jump steps, are recorded as passed and advanced
            // here; for a running check task this method only stops the task and does not advance.
            if (this.currentCheckType == CHECKTYPE.NO_CHECK || this.currentCheckType == CHECKTYPE.AUTO_JUMP) {
                onNoCheckResult()
                endSteps()
            } else {
                stopTask()
            }
        }
    }

    // 准备本地GEO信息
    private fun prepareLocalGeo() {
        // A null location opens the retry dialog; otherwise the device coordinates and the room id
        // go with init.
        val location = LocationUtils.getLocation(this.applicationContext)
        if (location == null) {
            showLocalGeoFailDialog()
        } else {
            presenter.init(UserLocationRequest(location.latitude, location.longitude, roomId))
        }
    }

    // 如果本地GEO信息错误，则提示用户没有GEO或者GEO错误
    private fun showLocalGeoFailDialog() {
        // Same pattern for every dialog below: nothing shows after exit, a visible dialog is not
        // shown again, each dialog is built once and reused, and back or outside taps cannot
        // dismiss it.
        if (finished) return
        if (getLocalGeoFailDialog?.isShowing == true) {
            return
        }
        if (getLocalGeoFailDialog == null) {
            this.getLocalGeoFailDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("无位置信息，请再次尝试或者更换地点")
                .setConfirmText("再次尝试")
                .setCancelText("关闭")
                .setOnConfirmListener {
                    getLocalGeoFailDialog?.dismiss()
                    prepareLocalGeo()
                }
                .setOnCancelListener {
                    // Closing gives up on starting and removes the loading dialog shown by
                    // onNextStep.
                    hideLoading()
                    getLocalGeoFailDialog?.dismiss()
                }
                .build()
        }
        getLocalGeoFailDialog?.setCancelable(false)
        getLocalGeoFailDialog?.setCanceledOnTouchOutside(false)
        getLocalGeoFailDialog?.show()
    }

    private fun showRemoteGeoFailDialog() {
        if (finished) return
        if (getRemoteGeoFailDialog?.isShowing == true) {
            return
        }
        if (getRemoteGeoFailDialog == null) {
            this.getRemoteGeoFailDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("无位置信息，请再次尝试或者更换地点")
                .setConfirmText("再次尝试")
                .setCancelText("关闭")
                .setOnConfirmListener {
                    getRemoteGeoFailDialog?.dismiss()
                    checkAllGeo()
                }
                .setOnCancelListener {
                    getRemoteGeoFailDialog?.dismiss()
                    // Closing gives the start button back, since it was disabled on tap.
                    setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), true)
                }
                .build()
        }
        getRemoteGeoFailDialog?.setCancelable(false)
        getRemoteGeoFailDialog?.setCanceledOnTouchOutside(false)
        getRemoteGeoFailDialog?.show()
    }

    // Records a passing result for the current step; the fifth argument is true for auto-jump
    // steps and the last step, e.g. in a 6-step list only for index 5 or an AUTO_JUMP step.
    private fun onNoCheckResult() {
        val currentStepItem = stepItems[currentStep]
        onRecognitionResult(PreviewResult(currentStepItem.stepID, currentStepItem.stepName, stepStartTime, speechFinishTime,
            currentCheckType == CHECKTYPE.AUTO_JUMP || currentStep == stepItems.size - 1,
            true))
    }

    // Order matters: the end time is written into the current step's newest result before the
    // cursor moves on.
    private fun endSteps() {
        if (finished) {
            return
        }
        updateStepEndTime()
        currentStep++
        speechFinishTime = 0
        startSteps()
    }


    // Trial recordings are deleted locally and only the trial end is reported; real recordings
    // send the finish notification. The trial notification sits in finally so it is sent even when
    // deleting throws.
    private fun stopRequest() {
        if (from == "trial") {
            try {
                FileUtils.delete(dirPath)
                FileUtils.delete("${getExternalFilesDir("")}/tmpPicture")

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                presenter.trialFinishNotify(TrialNotifyRequest(organCode, Configs.agentInfo.agentCode, Configs.agentInfo.agentType, Configs.agentInfo.name, StringUtils.policyNum2Str(policyNumList), recordStartTime))
            }
        } else {
            sendRecordFinishNotify()
        }
    }

    private fun sendRecordFinishNotify(){
        // Uses the recordMode chosen in verifyRecordStart and the server start time from initSucc.
        notifyRequest = RecordNotifyRequest(Configs.source, StringUtils.policyNum2Str(policyNumList), Configs.comCode, recordStartTime, "4.2.0", Configs.deviceId, recordMode)
        presenter.recordFinishNotify(notifyRequest)
    }

    // Confirm stops capture and notifies the server; cancel shows the preview layout again, which
    // the preview's confirm handler had hidden.
    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private fun showStopRecordDialog() {

        if (finished) {
            return
        }

        if (stopRecordDialog != null && stopRecordDialog!!.isShowing) {
            return
        }

        if (stopRecordDialog == null) {
            stopRecordDialog = BaseSelectDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage("我已确认录制过程符合标准，是否结束录制？")
                .setOnConfirmListener {
                    stopRecordDialog!!.dismiss()
                    stopRecording()
                }
                .setOnCancelListener {
                    stopRecordDialog!!.dismiss()
                    findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.VISIBLE
                }
                .build()
        }

        if (stopRecordDialog != null) stopRecordDialog!!.setCancelable(false)
        if (stopRecordDialog != null) stopRecordDialog!!.setCanceledOnTouchOutside(false)
        if (stopRecordDialog != null) stopRecordDialog!!.show()
    }

    private fun showInviteRecordDialog() {

        if (finished) {
            return
        }

        if (inviteRecordDialog != null && inviteRecordDialog!!.isShowing) {
            return
        }

        if (inviteRecordDialog == null) {
            inviteRecordDialog = BaseSelectDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage("确定要前往微信邀请远程录制吗？")
                .setOnCancelListener {
                    inviteRecordDialog!!.dismiss()
                }
                .setOnConfirmListener {
                    inviteRecordDialog!!.dismiss()
                    // Success hands the server's share data to shareRoomSucc.
                    presenter.shareRoom(
                        ShareRoomRequest(
                            StringUtils.policyNum2Str(policyNumList),
                            recordType,
                            roomId,
                            Configs.source
                        )
                    )
                }
                .build()
        }

        if (inviteRecordDialog != null) inviteRecordDialog!!.setCancelable(false)
        if (inviteRecordDialog != null) inviteRecordDialog!!.setCanceledOnTouchOutside(false)
        if (inviteRecordDialog != null) inviteRecordDialog!!.show()
    }

    private fun showMessageExceptionDialog() {

        if (finished) {
            return
        }

        if (messageExceptionDialog != null && messageExceptionDialog!!.isShowing) {
            return
        }

        if (messageExceptionDialog == null) {
            messageExceptionDialog = BaseSelectDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage("消息推送失败，是否跳过该环节？")
                .setConfirmText("跳过")
                .setCancelText("重试")
                .setOnCancelListener {
                    messageExceptionDialog!!.dismiss()
                    // Retry resends the current messageBody and messageType, which still hold the
                    // failed message.
                    submitMessage()
                }
                .setOnConfirmListener {
                    messageExceptionDialog!!.dismiss()
                    // Skip either stops a running speech task or records a failure and advances.
                    skipStep()
                }
                .build()
        }

        if (messageExceptionDialog != null) messageExceptionDialog!!.setCancelable(false)
        if (messageExceptionDialog != null) messageExceptionDialog!!.setCanceledOnTouchOutside(false)
        if (messageExceptionDialog != null) messageExceptionDialog!!.show()
    }

    private fun showAudioDownloadFailDialog(url: String) {

        if (finished) {
            return
        }

        if (audioDownloadFailDialog != null && audioDownloadFailDialog!!.isShowing) {
            return
        }

        // Updated on every call because the dialog, built once, captured the url of its first
        // call; retry reads this field first.
        audioDownloadFailUrl = url

        if (audioDownloadFailDialog == null) {
            audioDownloadFailDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("语音播放失败，是否跳过该环节？")
                .setConfirmText("跳过")
                .setCancelText("重试")
                .setOnCancelListener {
                    audioDownloadFailDialog!!.dismiss()
                    downloadAudio(audioDownloadFailUrl ?: url)
                }
                .setOnConfirmListener {
                    audioDownloadFailDialog!!.dismiss()
                    skipStep()
                }
                .build()
        }

        if (audioDownloadFailDialog != null) audioDownloadFailDialog!!.setCancelable(false)
        if (audioDownloadFailDialog != null) audioDownloadFailDialog!!.setCanceledOnTouchOutside(
            false
        )
        if (audioDownloadFailDialog != null) audioDownloadFailDialog!!.show()
    }

    private fun showKickoutDialog() {

        if (finished) {
            return
        }

        if (kickoutDialog != null && kickoutDialog!!.isShowing) {
            return
        }

        if (kickoutDialog == null) {
            kickoutDialog = BaseSelectDialog.Builder()
                .setContext(this@MeetingActivity)
                .setConfirmText("确定")
                .setCancelText("取消")
                .setMessage("请您确认是否踢除该用户?")
                .setOnCancelListener {
                    kickoutDialog!!.dismiss()
                }
                .setOnConfirmListener {
                    kickoutDialog!!.dismiss()
                    // The kick goes out as a control message addressed to kickoutUserId; the
                    // member is removed locally only after the server accepts it.
                    presenter.submitKickMessage(
                        MessageManager.instance.createMessageRequest(
                            ControlMessageBody(COMMAND.KICK_OUT),
                            "control",
                            kickoutUserId
                        ),
                        kickoutUserId
                    )
                }
                .build()
        }

        if (kickoutDialog != null) kickoutDialog!!.setCancelable(false)
        if (kickoutDialog != null) kickoutDialog!!.setCanceledOnTouchOutside(false)
        if (kickoutDialog != null) kickoutDialog!!.show()
    }

    private fun showBackHomeWarningDialog() {

        if (finished) {
            return
        }

        if (backHomeWarningDialog != null && backHomeWarningDialog!!.isShowing) {
            return
        }

        if (backHomeWarningDialog == null) {
            backHomeWarningDialog = BackHomeWarningDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage(resources.getString(R.string.video_interrupted_tpsl))
                .setOnConfirmListener {
                    backHomeWarningDialog!!.dismiss()
                    // The only choice is to leave, which also deletes the recorded video files.
                    exit()
                }
                .build()
        }

        if (backHomeWarningDialog != null) backHomeWarningDialog!!.setCanceledOnTouchOutside(false)
        if (backHomeWarningDialog != null) backHomeWarningDialog!!.setCancelable(false)
        if (backHomeWarningDialog != null) backHomeWarningDialog!!.show()
    }

    private fun showExceptionDialog() {

        if (finished) {
            return
        }

        if (exceptionDialog != null && exceptionDialog!!.isShowing) {
            return
        }

        if (exceptionDialog == null) {
            exceptionDialog = BackHomeWarningDialog.Builder()
                .setContext(this@MeetingActivity)
                .setMessage(resources.getString(R.string.video_exception_tpsl))
                .setOnConfirmListener {
                    exceptionDialog!!.dismiss()
                    exit()
                }
                .build()
        }

        if (exceptionDialog != null) exceptionDialog!!.setCanceledOnTouchOutside(false)
        if (exceptionDialog != null) exceptionDialog!!.setCancelable(false)
        if (exceptionDialog != null) exceptionDialog!!.show()
    }



    /**
     * 显示退出会议确认框
     */
    private fun showWarningDialog() {
        if (finished) return
        if (warningDialog != null && warningDialog!!.isShowing) return
        if (warningDialog == null) {
            warningDialog = BaseSelectDialog.Builder().setContext(this)
                .setMessage("您是会议创建者，确定要退出会议吗？")
                .setOnConfirmListener {
                    warningDialog!!.dismiss()
                    exit()
                }
                .setOnCancelListener { warningDialog!!.dismiss() }
                .build()
        }
        warningDialog?.setCancelable(false)
        warningDialog?.setCanceledOnTouchOutside(false)
        warningDialog?.show()
    }

    /**
     * 跳过当前步骤
     */
    private fun skipStep() {
        // A speech step with a live task is only stopped; every other case records a failure with
        // a fixed reason, document fields only for document steps, and advances.
        if (currentCheckType == CHECKTYPE.SPEECH && currentTask != null) {
            stopTask()
        } else {
            val item = stepItems[currentStep]
            onRecognitionResult(
                PreviewResult(
                    item.stepID, item.stepName, stepStartTime, speechFinishTime, true, false, "消息推送失败",
                    if (item.docShow != null) false else null,
                    if (item.docShow != null) item.docShow.needSign else null,
                    if (item.docShow != null) "消息推送失败" else null
                )
            )
            endSteps()
        }
    }

    /**
     * 提交推送
     *
     * @param showLoading 是否显示加载框
     * @param to          目标
     */
    private fun submitMessage(showLoading: Boolean = true, to: String = "*") {
        // The request is built from the current messageBody and messageType fields, so callers set
        // both first.
        presenter.submitMessage(MessageManager.instance.createMessageRequest(messageBody, messageType, to), showLoading)
    }

    // Last step before capture: hides the setup panel and asks the system for screen-capture
    // consent, answered in onActivityResult with REQUEST_CODE.
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private fun startRecording() {
        hideLoading()
        findViewById<LinearLayout>(R.id.ll_pre_record_tpsl).showVisibility(false)
        findViewById<TextView>(R.id.tv_step_num_tpsl).showVisibility()
        // Stored in the lateinit field because onActivityResult needs it to obtain the
        // MediaProjection.
        projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = projectionManager?.createScreenCaptureIntent()
        startActivityForResult(captureIntent!!, REQUEST_CODE)
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun stopRecording() {
        MeetingRecordManager.instance.stopRecording()
        // Freezes the video length at the current second count before the finish notification is
        // sent.
        videoLength = recordedTime
        stopRequest()
    }

    /**
     * 初始化提示页
     */
    private fun initTipPage() {
        // The hint view reports whether its checks allow moving on, and the callback shows or
        // hides Next to match.
        preRecordHintView = PreRecordHintView(this, null, null) { show -> showNextStep(show) }
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(preRecordHintView, ViewGroup.LayoutParams(-1, -1))
        bringTop2Front()
    }

    /**
     * 初始化页面
     */
    private fun initFirstPage() {
        // Runs after init: offers the speech speed choice in broadcast mode and schedules the
        // identity-check runnable.
        findViewById<LinearLayout>(R.id.ll_pre_record_tpsl).visibility = View.VISIBLE
        if (isBroadcast) {
            val llSpeeds = arrayListOf(
                findViewById<RelativeLayout>(R.id.ll_high_speed_tpsl),
                findViewById<RelativeLayout>(R.id.ll_medium_speed_tpsl),
                findViewById<LinearLayout>(R.id.ll_speech_self_tpsl)
            )
            // Applicants older than 60 default to MEDIUM: age 61 gives MEDIUM, age 60 gives HIGH.
            if (appntAge > 60) {
                speechSpeed = SpeechSpeed.MEDIUM
                llSpeeds[1].isSelected = true
                findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility = View.VISIBLE
            } else {
                speechSpeed = SpeechSpeed.HIGH
                llSpeeds[0].isSelected = true
                findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility = View.VISIBLE
                findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility = View.INVISIBLE
            }
            for (speedView in llSpeeds) {
                speedView.setOnClickListener(SpeechSpeedClickListener(speedView, this, llSpeeds))
            }
        } else {
            // Without broadcast the speed choice is hidden and speechSpeed keeps its current
            // value.
            findViewById<View>(R.id.ll_speech_select_tpsl).visibility = View.INVISIBLE
        }
        // Runs after 5 s unless verifyIdentityCheckSucc removes it first.
        mainHandler.postDelayed(verifyIdentityCheckRunnable, 5000)
    }

    /**
     * @param show 是否显示顶部栏和步骤序号
     */
    private fun bringTop2Front(show: Boolean = true) {
        findViewById<LinearLayout>(R.id.ll_top_tpsl).bringToFrontWithVisibility(show)
        findViewById<TextView>(R.id.tv_step_num_tpsl).bringToFrontWithVisibility(show)
    }

    // Property initializers run at construction, so this is set long before initFirstPage posts
    // it.
    private val verifyIdentityCheckRunnable: VerifyIdentityCheckRunnable = VerifyIdentityCheckRunnable(this)

    /**
     * 显示或隐藏【下一步】
     *
     * @param show 是否显示
     */
    private fun showNextStep(show: Boolean) {
        findViewById<TextView>(R.id.tv_next_step_tpsl).bringToFrontWithVisibility(show)
    }

    /**
     * 开始计时
     */
    private fun startTiming() {
        // Starts the indicators and both chronometers from one elapsedRealtime value so both show
        // the same time.
        findViewById<ImageView>(R.id.iv_recording_indicator_tpsl).apply {
            visibility = View.VISIBLE
            (background as AnimationDrawable).start()
        }
        findViewById<TextView>(R.id.tv_recording_indicator_tpsl).apply {
            text = "录制中"
            setTextColor(Color.parseColor("#FF4100"))
        }
        findViewById<TextView>(R.id.tv_record_below_indicator_tpsl).apply {
            (background as AnimationDrawable).start()
        }
        val currentTime = SystemClock.elapsedRealtime()
        findViewById<Chronometer>(R.id.tv_record_time_tpsl).apply {
            base = currentTime
            start()
        }
        findViewById<Chronometer>(R.id.tv_record_time_below_tpsl).apply {
            base = currentTime
            start()
        }
    }

    /**
     * 启动步骤
     */
    private fun startFirstStep() {
        currentStep = 0
        startSteps()
    }

    /**
     * 退出逻辑
     */
    private fun exit() {
        // Leaves the room, deletes recorded videos, marks the activity finished and navigates
        // away; when opened from the upload screen it returns to the main tab instead of
        // finishing.
        trtcMeeting?.destroyMeeting(roomId, null)
        val dir = File(dirPath)
        try {
            if (dir.exists() && dir.isDirectory) {
                val files = dir.listFiles()
                val videoFiles: MutableCollection<File> = ArrayList()
                for (i in files!!.indices) {
                    val name = files[i].name
                    // Files are matched by ".mp4" anywhere in the name; a failed delete only shows
                    // a message.
                    if (name.contains(".mp4")) {
                        videoFiles.add(files[i])
                    }
                }
                for (videoFile in videoFiles) {
                    if (!FileUtils.delete(videoFile.absolutePath)) showMessage("删除视频失败")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Set after cleanup so later callbacks and dialogs stop.
        finished = true
        remoteSignView?.cancelAll()
        preRecordHintView?.onDestroy()
        if (pageFrom == "upload") {
            val intent = Intent(this, MainTabActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else finish()
    }

    // Overlays the signing view for the current document step and shrinks the video area, unless
    // signing continues straight from a previous document step.
    private fun startElectronicSign() {
        val electronicSignPrefix = "${currentStep + 1}/${stepItems.size}"
        val electronicSignInfo = ElectronicSignInfo(
            electronicSignPrefix,
            StringUtils.policyNum2Str(policyNumList, ","),
            recordType,
            appntName,
            appntGender
        )
        val electronicSignConfig = ElectronicSignConfig(
            docShowConfig?.signOnShow?.rtc,
            forceReadConfig,
            docShowConfig?.signOnReplay?.rtc
        )
        remoteSignView = RemoteSignView(
            this,
            recordingNo,
            stepItems[currentStep],
            electronicSignInfo,
            electronicSignConfig,
            roomId,
            userId
        ).apply {
            setOnElectronicSignListener(this@MeetingActivity)
            this@MeetingActivity.findViewById<RelativeLayout>(R.id.rl_root_tpsl)
                .addView(this, RelativeLayout.LayoutParams(-1, -1))
        }
        findViewById<ScrollRelativeLayout>(R.id.rl_meeting_tpsl).bringToFront()
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).showVisibility(false)
        // True when the previous step was a document step, the local side reads itself and signing
        // is not in progress; then only the slide-authority indicator is refreshed.
        val isComingBackForSign = currentStep - 1 >= 0 && isSelfRead() && stepItems[currentStep - 1].docShow != null && !isSigning
        if (isComingBackForSign) findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).showTransferAuthorityIndicator(customerSlide, currentSlideUserId)
        else showTextureViewAnim()
    }

    // Scales the meeting area between the full root size and 230 by 133 dp, shrinking or restoring
    // the indicators to match.
    private fun showTextureViewAnim(needNarrow: Boolean = true) {
        if (needNarrow) {
            isTinyWindow = true
            findViewById<LinearLayout>(R.id.ll_record_info_tpsl).showVisibility()
            findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).shrinkVolumeIndicator()
            findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).showTransferAuthorityIndicator(
                customerSlide,
                currentSlideUserId
            )
            shrinkIndicator()
            this.findViewById<ScrollRelativeLayout>(R.id.rl_meeting_tpsl).setScaleAnim(
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).width,
                DisplayUtils.dip2px(this, 230f),
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).height,
                DisplayUtils.dip2px(this, 133f)
            )
        } else {
            isTinyWindow = false
            findViewById<LinearLayout>(R.id.ll_record_info_tpsl).showVisibility(false)
            findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).shrinkVolumeIndicator(false)
            findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).showTransferAuthorityIndicator(false)
            shrinkIndicator(false)
            this.findViewById<ScrollRelativeLayout>(R.id.rl_meeting_tpsl).setScaleAnim(
                DisplayUtils.dip2px(this, 230f),
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).width,
                DisplayUtils.dip2px(this, 133f),
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).height
            )
        }
    }

    /**
     * 缩小日期和地点指示器
     */
    private fun shrinkIndicator(isShrink: Boolean = true) {
        // Shrunk: margins of 8 and 10 dp with 6 dp text; restored: 16 and 58 dp with 12 dp text.
        // The size is converted to pixels and applied in px.
        if (showTime) findViewById<TextView>(R.id.tv_local_time_tpsl).apply {
            bringToFront()
            val leftMargin = DisplayUtils.dip2px(this@MeetingActivity, if (isShrink) 8f else 16f)
            val topMargin = DisplayUtils.dip2px(this@MeetingActivity, if (isShrink) 10f else 58f)
            val textSize = DisplayUtils.dip2px(this@MeetingActivity, if (isShrink) 6f else 12f)
            with(layoutParams as RelativeLayout.LayoutParams) {
                this.leftMargin = leftMargin
                this.topMargin = topMargin
                layoutParams = this
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        }
        if (showLocation) findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).shrinkLocationIndicator(isShrink)
    }

    // The click listener is replaced only when one is given; hiding without a listener keeps the
    // old one.
    fun showElectronicNextStep(show: Boolean, onClickListener: View.OnClickListener? = null) {
        findViewById<TextView>(R.id.tv_electronic_next_step_tpsl).bringToFrontWithVisibility(show)
        onClickListener?.let { findViewById<TextView>(R.id.tv_electronic_next_step_tpsl).setOnClickListener(it) }
    }

    // Builds the record saved after the finish notification: video info, ID pictures, per-step
    // screenshots with check outcomes, signed documents and member locations.
    private fun createRecordResult(): RecordResult {
        val self = isSelfRead()
        // Uses contNo, so it runs only after recordFinishNotifySucc has set it.
        val video = UploadVideo(contNo, recordStartTime, videoLength, "video", "mp4", "D", "")
        val idPics = arrayListOf<UploadIDPicture>().apply {
            idList?.forEach {
                // Each picture is named by StringUtils.decode2MD5 of the certificate code; the
                // applicant gets type AIDPic and everyone else IIDPic.
                val pic = StringUtils.decode2MD5(it.certiCode)
                val picType = if (it.role == ROLE.APPLICANT) "AIDPic" else "IIDPic"
                add(UploadIDPicture(pic, "jpg", picType))
            }
        }
        // One inner list per step, one entry per stored result in newest-first order.
        val pics = arrayListOf<ArrayList<UploadPicture>>().apply {
            for (result in results) {
                arrayListOf<UploadPicture>().apply {
                    for (stepResult in result.stepList) {
                        // Duration is end minus start, e.g. 30 s and 75 s give 45, and a missing
                        // end time gives 0; status and reason are filled only for results flagged
                        // for the preview, and self-read recordings send null speech times.
                        add(
                            UploadPicture(
                                null,
                                stepResult.stepName,
                                null,
                                stepResult.stepID,
                                "ScreenShoot",
                                if (stepResult.stepEndTime != 0) stepResult.stepEndTime - stepResult.timeStamp else 0,
                                if (stepResult.showPreviewResult) if (stepResult.isPass) "S" else "L" else null,
                                if (stepResult.showPreviewResult) if (stepResult.isPass) "通过" else stepResult.failReason else null,
                                stepResult.timeStamp,
                                stepResult.stepEndTime,
                                if (self) null else stepResult.speechFinishTime,
                                if (self) null else stepResult.speechFinishTime,
                                stepResult.docSignResult,
                                stepResult.docSignNeed,
                                stepResult.docSignFailReason
                            )
                        )
                    }
                }.apply { add(this) }
            }
        }
        // Signed documents come only from each step's newest result.
        val signedDocs = arrayListOf<SignedDocs>().apply {
            results.filter { it.stepList.size > 0 && it.stepList[0].docSignedList != null }.forEach {
                it.stepList[0].docSignedList!!.forEach { doc ->
                    add(doc)
                }
            }
        }
        // Copies each location with the first argument set to false; without locations the field
        // stays null.
        val geoLocation = geoLocations?.run {
            arrayListOf<GeoLocation>().apply {
                for (geoLocation in this@run) {
                    add(GeoLocation(false, geoLocation.cityName, geoLocation.longitude, geoLocation.latitude, geoLocation.roles))
                }
            }
        }
        return RecordResult(
            Configs.source,
            contNo,
            Configs.comCode,
            "",
            scanDateTime,
            video,
            idPics,
            null,
            pics,
            "${getExternalFilesDir("")}/" + "$contNo.zip",
            "4.2.0",
            "",
            "Android",
            null,
            identityCheckResult,
            geoLocation,
            if (signedDocs.isEmpty()) null else signedDocs,
            self,
            true
        )
    }

    /**
     * 保存核验结果
     */
    private fun savePreviewResult(result: String?) {
        // Stored under the contract number in the preview_result preferences; a null result is
        // stored as an empty string.
        val sp = getSharedPreferences("preview_result", MODE_PRIVATE)
        sp.edit().putString(contNo, result ?: "").apply()
    }


    // Refused consent or missing data exits, which also deletes videos and leaves the room.
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                isRecording = true
                // Delete icons are removed once recording starts; members joining later get none
                // because isRecording is true.
                findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).dismissDeleteIcon()
                val model = VideoModel(
                    Configs.videoParams!!.video.vResolutionWidth,
                    Configs.videoParams!!.video.vResolutionHeight,
                    Configs.videoParams!!.video.vBitrate,
                    Configs.videoParams!!.video.vFrameNum
                )
                // Needs Configs.videoParams to be set; mainHandler is passed along with the
                // projection and a log file.
                MeetingRecordManager.instance.startRecording(
                    mainHandler, dirPath,
                    model,
                    resources.displayMetrics.densityDpi,
                    projectionManager.getMediaProjection(resultCode, data),
                    FileUtils.createLogFile(getExternalFilesDir("").toString() + "/logFiles"),
                    policyNumList
                )
                startTiming()
                startFirstStep()
            } else {
                exit()
            }
        }
    }

    //更新上一个步骤的录制结束时间
    private fun updateStepEndTime() {
        // Only runs for a valid index and writes the end time into the newest result of the
        // current step; a step with no results is left unchanged.
        if (currentStep in 0 until stepItems.size) {
            val stepID = stepItems[currentStep].stepID
            if (results.isEmpty()) {
                return
            }
            for (any in results) {
                if (any.stepList.size > 0 && stepID == any.stepList[0].stepID) {
                    any.stepList[0].stepEndTime = recordedTime
                    break
                }
            }
        }
    }

    //更新语音识别结果
    override fun onRecognitionResult(result: PreviewResult) {
        // Inserts at the front so index 0 is the latest result of the step; a result with an
        // unknown step id is dropped.
        for (any in results) {
            if (any.stepID == result.stepID) {
                any.stepList.add(0, result)
                break
            }
        }
    }

    override fun onTaskStart() {
        if (currentCheckType == CHECKTYPE.SPEECH) {
            val screenTips = stepItems[currentStep].postCheck[0].screenTips
            // One recognition view is created and then reused, cleared and re-added to the root at
            // each speech step.
            if (speechRecognitionView == null) {
                speechRecognitionView = SpeechRecognitionView(this)
            }
            speechRecognitionView?.let {
                it.clearRecognitionResult()
                it.startAnim()
                it.setSpeechHint(screenTips)
            }
            findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(speechRecognitionView, MATCH_PARENT)
        }
    }

    /**
     * 判断为没有语音识别结果
     */
    override fun onTaskFinished() {
        // Treated as no result: recognition stops, pending failed-result sends are removed, the
        // view goes away and the step advances.
        if (finished) return
        when (currentCheckType) {
            CHECKTYPE.SPEECH -> {  //语音识别
                //语音识别无结果处理
                showNextStep(false)
                startSpeechRecognition = false
                speechRecognitionRunnable?.stopSpeechRecognition()
                speechRecognitionView?.stopAnim()
                mainHandler.removeCallbacks(submitSpeechRecogRunnable)
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(speechRecognitionView)
                endSteps()
            }
        }
    }

    private val submitSpeechRecogRunnable = SubmitSpeechRecogRunnable(this)

    // Hides Next, stops recognition, shows the success view for 2 s, then advances.
    override fun onRecognitionSucc() {
        showNextStep(false)
        when (currentCheckType) {
            CHECKTYPE.SPEECH -> {//语音识别
                startSpeechRecognition = false
                speechRecognitionRunnable?.stopSpeechRecognition()
                speechRecognitionView?.stopAnim()
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(speechRecognitionView)
            }
        }
        val succView = SpeechRecognitionSuccView(this)
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(succView, MATCH_PARENT)
        mainHandler.postDelayed({
            findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(succView)
            endSteps()
        }, 2000)
    }

    /**
     * 初始化成功，开始第一个录制步骤
     */
    override fun initSucc(serverTime: String) {
        // Hides the tip page, stores the server start time used by the watermark clock and the
        // finish notification, and reads broadcast mode before the setup page is built.
        hideLoading()
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(preRecordHintView)
        recordStartTime = serverTime
        // Must come before initFirstPage, which branches on isBroadcast.
        isBroadcast = speechShowConfig?.on ?: false
        showNextStep(false)
        initFirstPage()
    }

    // The location variant also fetches every member's location.
    override fun initSucc(serverTime: String, userGeo: UserGeo) {
        this.initSucc(serverTime)
        presenter.getUserGeo(roomId)
    }

    /**
     * 初始化视频录制失败，从头开始录
     */
    override fun initFail(message: String) {
        // Returns to pre-recording, so the next Next tap retries init.
        hideLoading()
        showMessage(message)
        currentStep = -1
        showNextStep(true)
    }

    // Each location labels its member on screen; the whole list then replaces geoLocations.
    override fun getUserGeoSucc(geoList: ArrayList<UserGeo>) {
        val list = arrayListOf<GeoLocation>()
        for (geo in geoList) {
            findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).setUserGeo(geo.userId, geo.locationName)
            list.add(GeoLocation(null, geo.locationName, geo.longitude.toDouble(), geo.latitude.toDouble(), geo.roles))
        }
        geoLocations = list
    }

    override fun getUserGeoFail(message: String) {
        showMessage(message)
    }

    // Keeps the steps, a separate copy in originSteps, the face info and an empty result slot per
    // step, then uploads the script.
    override fun getRecordStepsSucc(recordSteps: RecordSteps) {
        recordingNo = recordSteps.recordingNo
        stepItems = recordSteps.steps
        val list = arrayListOf<StepItem>()
        list.addAll(recordSteps.steps)
        // A separate list, so replay filtering can replace stepItems without touching originSteps.
        originSteps = list
        faceRecogInfo = recordSteps.aiCheck
        results.clear()
        for (item in stepItems) {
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
        // Successful finish: saves the folder path and the record result under contNo, deletes
        // temporary PDFs and audio in the background, tells the room recording ended and opens the
        // upload screen.
        this.contNo = contNo
        recordFinishNotifySucc = true
        getSharedPreferences("file_path", Context.MODE_PRIVATE).edit()
            .putString(contNo, dirPath)
            .apply()
        //存储音视频检测结果数据
        savePreviewResult(Gson().toJson(createRecordResult()))
        //删除影像PDF和音频文件
        try {
            launchCommonPool {
                FileUtils.delete(getExternalFilesDir("").toString() + "/pdfFiles")
                FileUtils.delete(getExternalFilesDir("").toString() + "/audioFiles")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        //通知房间内其他人影像已录制完毕
        val body = ControlMessageBody(COMMAND.FINISH)
        presenter.submitFinishMessage(MessageManager.instance.createMessageRequest(body, "control"))

        //画面中应出现的人数，默认为1
        var count = 1
        // Expected face count for the video check: one per personsOnScreen entry, or 1 when the
        // list is missing or empty.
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
        // Configs.videoCheckParams must be set here.
        intent.putExtra("check_video", Configs.videoCheckParams!!.on)
        intent.putExtra("check_video_face_num", count)
        startActivity(intent)
        finish()
    }


    override fun recordFinishNotifyFail(message: String) {
        showMessage(message)
        // Marked failed so that the next Next tap retries the notification through onNextStep.
        recordFinishNotifySucc = false
        showNextStep(true)
    }

    // Tells the room the trial ended and brings up the trial screen, clearing activities above an
    // existing instance of it.
    override fun trialFinishNotifySucc() {
        val finishRequest = MessageManager.instance.createMessageRequest(ControlMessageBody(COMMAND.FINISH), "control")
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

    // After a scan the video returns to full size, and if asked the signing Next button is
    // scheduled for 30 s later; rescan toggles the QR layout's visibility.
    override fun onQRCodeScanned(bitmap: Bitmap, showNextStep: Boolean) {
        showTextureViewAnim(false)
        bringTop2Front()
        if (showNextStep) {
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

    // Remote signing done: the pending Next button is removed, the QR views are hidden and the
    // video is shrunk again.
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

    // Closes signing for the step, records its outcome and signed documents, and advances.
    override fun onNext(success: Boolean, needDocSign: Boolean, failReason: String?, signedDocs: ArrayList<SignedDocs>?, isSigning: Boolean) {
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

        // Otherwise the full-size video, the speech panel and the top bar come back.
        if (!isDocShow) {
            showTextureViewAnim(false)
            findViewById<RelativeLayout>(R.id.rl_speech_tpsl).showVisibility()
            findViewById<RelativeLayout>(R.id.rl_speech_tpsl).bringToFront()
            bringTop2Front()
        }
        val item = stepItems[currentStep]
        onRecognitionResult(PreviewResult(
                item.stepID, item.stepName, stepStartTime, speechFinishTime, true,
                success, null, success, needDocSign, failReason, signedDocs
        ))
        endSteps()
    }

    /**
     * 创建进入会议
     */
    private fun createOrEnterMeeting() {
        // Adds the local member first so memberList[0] exists for the camera preview, then joins
        // the room, sets the audio frame format and starts the devices.
        trtcMeeting = TRTCMeeting.sharedInstance(this)
        addMember(userId, true, false, false)
        trtcMeeting?.let {
            it.setDelegate(this@MeetingActivity)
            it.createMeeting(roomId, object : TRTCMeetingCallback.ActionCallback {
                override fun onCallback(code: Int, msg: String?) {
                    // A non-zero code with a message is shown to the user.
                    if (code != 0 && msg != null) {
                        showMessage(msg)
                    }
                }
            })

            val params = TRTCCloudDef.TRTCAudioFrameCallbackFormat()
            params.sampleRate = AudioFrameConfig.SAMPLE_RATE
            params.channel = AudioFrameConfig.CHANNEL_COUNT
            // 320 samples per callback; the period depends on AudioFrameConfig.SAMPLE_RATE, e.g.
            // 20 ms at 16,000 Hz.
            params.samplesPerCall = 320

            // If the format is refused, microphone, camera, speaker and volume evaluation are not
            // started.
            if (it.setAudioFrameCallbackFormat(params) != 0) {
                showMessage("设置音频参数失败")
                return@let
            }

            it.setAudioQuality(2)
            it.startMicrophone()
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
                // Transfer needs customer sliding on, the video shrunk and a different user; the
                // member stays unclickable until the reply arrives.
                if (customerSlide && isTinyWindow && currentSlideUserId != userId) {
                    findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).setClickable(userId, false)
                    val request = MessageManager.instance.createMessageRequest(ControlMessageBody(COMMAND.SLIDE_AUTHORIZE, userId), "control")
                    presenter.submitCustomerSlideMessage(request, userId)
                }
            }
        })
    }

    // Each member gets its own video view; adding an id again replaces its map entry and appends a
    // second list entry.
    private fun addMember(userId: String, isSelf: Boolean = false, showDeleteIcon: Boolean, showAuthorityIcon: Boolean) {
        val meetingVideoView = MeetingVideoView(this)
        meetingVideoView.setSelfView(isSelf)

        val member = MemberEntity(userId, userId, false, false, meetingVideoView)

        memberList.add(member)
        memberMap[userId] = member
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).addMember(member, showDeleteIcon, showAuthorityIcon)
        meetingVideoView.refreshParent()
    }

    // Returns false when the user is not in memberList, which makes onUserLeaveRoom ignore the
    // event.
    private fun removeMember(userId: String): Boolean {
        val member = memberMap[userId]
        val removed = memberList.remove(member)
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).removeMember(userId)
        return removed
    }

    private fun startPlayMusic(path: String) {
        val musicParam = TXAudioEffectManager.AudioMusicParam(musicId, path)
        // publish makes the clip part of the room's outgoing audio, not only local playback.
        musicParam.publish = true
        trtcMeeting?.startPlayMusic(musicParam)
    }

    private fun downloadAudio(url: String) {
        // Each download gets a new file named by the current milliseconds under audioPath.
        DownloadManager.instance.download(url, "$audioPath/${System.currentTimeMillis()}.mp3", this)
    }

    // post moves the work onto the main looper.
    override fun onDownloadFinish(filePath: String) {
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

    // Server accepted a message: sr starts recognition, talk plays the step audio or runs the
    // task, and control needs nothing.
    override fun submitMessageSucc(response: SubmitMessageResponse) {
        when (response.msgType) {
            "sr" -> startSpeechRecognitionTask()
            "talk" -> {
                // Reduces to "not self-read and isReadFlag set": only then is the step's audio
                // downloaded and played. Every other case starts the task directly.
                if (!isSelfRead() && (isSelfRead() || stepItems[currentStep].isReadFlag)) {
                    // An empty URL list only shows a message.
                    if (response.audioUrls.isNullOrEmpty()) {
                        showMessage("话术播放路径为null")
                        return
                    }

                    audioUrls = response.audioUrls
                    // Only the first clip is downloaded now; onMusicPlayComplete fetches the rest
                    // one at a time.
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
        // Only talk and sr failures offer retry or skip.
        when (messageType) {
            "sr", "talk" -> {
                showMessageExceptionDialog()
            }
        }
    }

    // Removes the kicked member locally the same way as a leave.
    override fun submitKickMessageSucc(response: SubmitMessageResponse, userId: String) {
        onUserLeaveRoom(userId)
    }

    override fun submitKickMessageFail(message: String) {
        // The member stays in the room; the kick can be tried again from its delete icon.
        showMessage(message)
    }



    // The indicator moves to the new holder, the member becomes clickable again, and the signing
    // view allows customer sliding only when the holder is another user.
    override fun submitCustomerSlideMessageSucc(response: SubmitMessageResponse, userId: String) {
        currentSlideUserId = userId
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).showTransferAuthorityIndicator(true,currentSlideUserId)
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).setClickable(userId,true)
        if(userId == this.userId){//目前做成 单一，文档滑动权限切换时，只会有一个用户拥有权限
            remoteSignView?.disAllowCustomerSlide()
        }else{
            remoteSignView?.allowCustomerSlide()
        }
    }

    override fun submitCustomerSlideMessageFail(message: String, userId: String) {
        findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).setClickable(userId,true)//设置点击状态
        showMessage(message)
    }

    // Stores the identity results and requests the steps.
    override fun verifyRecordStartSucc(response: MeetingVerifyRecordStartResponse) {
        identityCheckResult = response.identityChecks
        presenter.getRecordSteps(policyNumList)
    }

    override fun verifyRecordStartFail(message: String) {
        setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl),true)
        showMessage(message)
    }

    override fun verifyIdentityCheckSucc(result: ArrayList<IdentityVerificationItem>?) {
        // Start is enabled only when another member is present; alone, it stays disabled until
        // onUserEnterRoom.
        setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl),memberList.size > 1)
        identityCheckSucc = true
        identityCheckResult = result
        // Removes the scheduled identity-check runnable.
        mainHandler.removeCallbacks(verifyIdentityCheckRunnable)
    }

    // On failure the start button keeps its state and identityCheckSucc stays false.
    override fun verifyIdentityCheckFail(message: String) {

    }

    override fun onError(code: Int, message: String?) {
        Log.d("meeting_activity", "onError code = $code, message = $message")
    }

    override fun onRoomDestroy(roomId: String?) {
        Log.d("meeting_activity", "onRoomDestroy")
    }

    override fun onUserVideoAvailable(userId: String?, available: Boolean) {

    }

    override fun onUserAudioAvailable(userId: String?, available: Boolean) {

    }

    // Null user ids are skipped.
    override fun onUserVolumeUpdate(userId: String?, volume: Int) {
        userId?.let {
            Log.d("onUserVolumeUpdate","userId = $userId, volume = $volume")
            findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).updateVolumeIndicator(userId,volume)
        }

    }

    override fun onUserEnterRoom(userId: String?) {
        userId?.let {
            // memberList counts the local user, so with a cap of 3 two remote users fit and a
            // third is ignored.
            if(memberList.size>=roomMaxUserNum){
                return@onUserEnterRoom
            }
            if(showLocation){
                presenter.getUserGeo(roomId)
            }
            Log.d("meeting_activity", "onUserEnterRoom userId = $userId")
            // Delete icon only before recording; authority icon only for the current slide holder
            // while the video is shrunk.
            addMember(userId, isSelf = false, showDeleteIcon = !isRecording,showAuthorityIcon = customerSlide && userId == currentSlideUserId && isTinyWindow)
            trtcMeeting?.startRemoteView(userId, memberMap[userId]?.meetingVideoView, null)
            // Start needs another member and a finished identity check.
            setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), memberList.size > 1 && identityCheckSucc)
            val controlMessageBody = ControlMessageBody(COMMAND.USER_ENTER,userId = userId)
            // Join and leave notices go out through submitFinishMessage as control messages.
            presenter.submitFinishMessage(MessageManager.instance.createMessageRequest(controlMessageBody,"control"))
        }
    }

    override fun onUserLeaveRoom(userId: String?) {
        userId?.let {
            Log.d("meeting_activity", "onUserLeaveRoom userId = $userId")
            // Users not in the list are ignored.
            if(!removeMember(userId)){
                return@onUserLeaveRoom
            }
            setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), memberList.size > 1 && identityCheckSucc)
            // Any member leaving stops the signing view's document progress queries.
            remoteSignView?.stopQueryDocProgress()
            val controlMessageBody = ControlMessageBody(COMMAND.USER_LEAVE,userId = userId)
            presenter.submitFinishMessage(MessageManager.instance.createMessageRequest(controlMessageBody,"control"))
        }
    }

    override fun onScreenCaptureStarted() {

    }

    override fun onScreenCapturePaused() {

    }

    override fun onScreenCaptureResumed() {

    }

    override fun onScreenCaptureStopped(reason: Int) {

    }

    override fun onNetworkQuality(localQuality: TRTCCloudDef.TRTCQuality?, remoteQuality: MutableList<TRTCCloudDef.TRTCQuality>?) {

    }

    override fun onRecvRoomCustomMsg(cmd: String?, message: String?, userInfo: TRTCMeetingDef.UserInfo?) {

    }

    override fun onRecvRoomTextMsg(message: String?, userInfo: TRTCMeetingDef.UserInfo?) {

    }

    override fun onBackPressed() {
        // 禁止通过返回键退出
        showWarningDialog()
    }

    override fun onRestart() {
        super.onRestart()
        // Returning to the activity while recording shows the interruption dialog.
        if(isRecording){
            showBackHomeWarningDialog()
        }
    }

    override fun onMusicPlayStart(id: Int, errCode: Int) {

    }

    override fun onMusicPlayProgress(id: Int, progress: Long, target: Long) {
    }

    override fun onLocalProcessedAudioFrame(trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?) {

    }

    // Raw mic frames go to the recognizer only after video is prepared and the answer has begun.
    override fun onCapturedRawAudioFrame(trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?) {
        if(trtcAudioFrame!=null && videoPrepared && startSpeechRecognition){
            speechRecognitionRunnable?.addMicAudioData(trtcAudioFrame.data)
        }
    }

    // Played-back audio goes to the recognizer separately, as media data, under the same two
    // conditions.
    override fun onMixedPlayAudioFrame(trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?) {
        if(trtcAudioFrame!=null && videoPrepared && startSpeechRecognition){
            speechRecognitionRunnable?.addMediaAudioData(trtcAudioFrame.data)
        }
    }

    // The full mix goes to the recorder from the moment video is prepared, whether or not
    // recognition runs.
    override fun onMixedAllAudioFrame(trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?) {
        if(trtcAudioFrame!=null && videoPrepared){
            MeetingRecordManager.instance.addMixedAudioData(trtcAudioFrame.data)
        }
    }

    override fun onRemoteUserAudioFrame(
        trtcAudioFrame: TRTCCloudDef.TRTCAudioFrame?,
        userId: String?
    ) {

    }

    // One clip finished: the id advances, the finished URL is dropped, and either the next clip
    // downloads or, after the last one, the speech end time is stamped and startTask runs.
    override fun onMusicPlayComplete(id: Int, errCode: Int) {
        musicId++
        audioUrls.removeAt(0)
        if(audioUrls.isEmpty()){
            speechFinishTime = recordedTime
            startTask()
        }else{
            downloadAudio(audioUrls[0])
        }
    }

    // Detaches the delegate first so no room callbacks reach the activity during teardown; then
    // devices, the shared room instance, pending handler work, capture, recognizer and websocket
    // are released and the receivers removed.
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onDestroy() {
        trtcMeeting?.setDelegate(null)
        trtcMeeting?.stopCameraPreview()
        trtcMeeting?.stopMicrophone()
        trtcMeeting?.stopPlayMusic(musicId)
        trtcMeeting = null;
        TRTCMeeting.destroySharedInstance()
        // Clears every pending runnable and message, including the step, signing and
        // identity-check timers.
        mainHandler.removeCallbacksAndMessages(null)
        MeetingRecordManager.instance.stopRecording()
        speechRecognitionRunnable?.exit()
        WSManager.instance.destroy()
        unRegisterBroadcastReceiver()
        super.onDestroy()
    }

    // 录制中的耳机、通话(音量)和网络变化提示
    private var mWarningReceiver = object : BroadcastReceiver() {
        // Starts true so the first zero-volume event warns; further zero events stay quiet until
        // the volume is non-zero again.
        var isPhoneCall = true
        // Only changes of connection state show a message, e.g. the first disconnect warns and
        // repeated disconnected broadcasts stay quiet.
        var isNetDisConnected = false

        override fun onReceive(context: Context?, intent: Intent) {
            val action: String = intent.action.toString()
            if(action.isEmpty()){
                return
            }
            when(action){
                Intent.ACTION_HEADSET_PLUG -> {
                    if(intent.hasExtra("state")){
                        if(intent.getIntExtra("state",-1) == 0){
                            //耳机拔出
                            showMessage("没有耳机，存在本地网络录音失败的可能")
                        }
                    }
                }
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1)
                    if(state == BluetoothProfile.STATE_DISCONNECTED){
                        //蓝牙耳机断开
                        showMessage("没有耳机，存在本地网络录音失败的可能")
                    }
                }
                "android.media.VOLUME_CHANGED_ACTION" -> {
                    val volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE",0)
                    if(volume == 0){
                        if(isPhoneCall){
                            showMessage("请勿在转账过程中接听通话")
                            isPhoneCall = false
                        }
                    }else{
                        isPhoneCall = true
                    }
                }
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetworkInfo = connectivityManager.getActiveNetworkInfo()
                    // Counted as disconnected when there is no active network or it is not
                    // available.
                    val isDisconnect = activeNetworkInfo == null || !activeNetworkInfo.isAvailable
                    if(isNetDisConnected != isDisconnect){
                        isNetDisConnected = isDisconnect
                        if(isNetDisConnected){
                            showMessage("已断网，在已下载资料前，可正常使用APP，下载资料过程中，APP可能无响应")
                        }else{
                            showMessage("已恢复网络")
                        }
                    }
                }
            }
        }
    }

    // Both receivers get the same actions: mReceiver refreshes the tip page checks,
    // mWarningReceiver shows recording warnings. The battery action is sticky, so registering
    // delivers the current state at once.
    private fun registerBroadcastReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction("android.media.VOLUME_CHANGED_ACTION")
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(mReceiver, filter);
        registerReceiver(mWarningReceiver, filter)
    }

    // Paired with registerBroadcastReceiver and called from onDestroy.
    private fun unRegisterBroadcastReceiver(){
        unregisterReceiver(mReceiver)
        unregisterReceiver(mWarningReceiver)
    }

    override fun onDownloadStart() {}

    override fun onDownloadProgress(progress: Int) {}

    override fun onCountDown() {}

    override fun onFaceRecognitionResult(success: Boolean, desc: String) {}

    // Fixed landscape orientation reported to the base activity.
    override fun getOrientation() = SCREEN_ORIENTATION_LANDSCAPE

}
