package com.evletix.life.tpsl_sdk.record

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.dialog.BackHomeWarningDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.record.camera.RecordManager
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.contract.RecordPresenter
import com.evletix.life.tpsl_sdk.record.model.VideoModel
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.record.ui.FaceRecognitionView
import com.evletix.life.tpsl_sdk.record.ui.IDMaskView
import com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView
import com.evletix.life.tpsl_sdk.record.ui.TitleMaskView
import com.evletix.life.tpsl_sdk.record.ui.TrialHintView
import com.evletix.life.tpsl_sdk.record.websocket.SimpleListener
import com.evletix.life.tpsl_sdk.service.model.AICheck
import com.evletix.life.tpsl_sdk.service.model.DocShowConfig
import com.evletix.life.tpsl_sdk.service.model.ForceReadConfig
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.IdentityVerificationItem
import com.evletix.life.tpsl_sdk.service.model.QRCode
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.SpeechShowConfig
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.WatermarkConfig
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DateUtils
import com.evletix.tpaiface_doublerecording.tpdr_ai
import com.google.gson.Gson
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener

/**
 * Recording screen. Besides being the MVP view, it supplies camera frames to AI tasks and receives
 * their callbacks. It also receives signature events and speech-synthesis progress.
 */
class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(), IRecordView, IMediaData, LifecycleOwner, AITask.CallBack, ElectronicSignView.OnElectronicSignListener,SynthesizerListener {

    private var docShowConfig: DocShowConfig?=null
    private var speechShowConfig: SpeechShowConfig?=null

    private lateinit var originSteps: ArrayList<StepItem>

    /**
     * Both are -1 until a step or check type is assigned.
     */
    private var currentStep: Int = -1
    private var currentCheckType: Int = -1

    private var currentTask: AITask? = null

    private val results = ArrayList<StepIndex>()

    private var videoLength = 0

    private var finished: Boolean = false
    private var recordingNo: String? = null

    private lateinit var policyNumList: ArrayList<String>
    private lateinit var dirPath: String
    private lateinit var storagePath: String

    private var speechSynthesizer: SpeechSynthesizer? = null

    private var isBroadcast = true
    private lateinit var recordType: String
    private lateinit var recordStartTime: String
    /**
     * This is a shared singleton. Its frame data, width and height are whatever it currently
     * holds, and getImageData and the size getters read it directly.
     */
    private var recordManager: RecordManager = RecordManager.instance
    private lateinit var videoModel: VideoModel

    private lateinit var productName: String
    private lateinit var bankCode: String
    private lateinit var applyOrPolicyCode: String

    private var preRecordHintView: PreRecordHintView? = null
    private var idRecognitionView: IDMaskView? = null
    private var faceRecognitionView: FaceRecognitionView? = null
    private var titleRecognitionView: TitleMaskView? = null
    private lateinit var trialHintView: TrialHintView
    internal var electronicSignView: ElectronicSignView? = null

    private var sessionId: String? = null
    private var idList: ArrayList<RoleEntity>? = null
    private var faceRecogInfo: AICheck? = null
    private var identityVerificationResult: ArrayList<IdentityVerificationItem>? = null
    private var geoLocations: ArrayList<GeoLocation>? = null

    private lateinit var stepItems: ArrayList<StepItem>

    private var scanDateTime: String? = null

    private var speechSpeed: String = "85"

    internal var isSelfSpeech: Boolean = false//自我陈述
    private val onScreenPersons = ArrayList<Int>()
    private var from = "default"
    private var pageFrom = "detail"

    private lateinit var appntName: String
    private var appntGender: Int = 0
    private var appntBirthDay: String? = null
    private var appntAge: Int = 0
    private var appntInsuredVerifyQrCode: QRCode? = null

    private var contNo: String? = null
    private var recordedTime: Int = 0
    private var recordMode: String? = null


    private lateinit var handler: Handler

    private var showTime = false
    private var showLocation = false


    private var warningDialog: BaseSelectDialog? = null
    private var recordingAI = tpdr_ai.getInstance()
    private var exceptionDialog: BackHomeWarningDialog? = null
    private var backHomeWarningDialog: BackHomeWarningDialog? = null
    private var stopRecordDialog: BaseSelectDialog? = null
    private var getGeoInfoFailDialog: BaseSelectDialog? = null
    private var speechExceptionDialog: BaseSelectDialog? = null
    private var notifyRequest: RecordNotifyRequest? = null
    private var forceReadConfig: ForceReadConfig? = null

    private var projectionManager: MediaProjectionManager? = null


    //识别开关
    private var speechRecogOn: Boolean = true
    private var faceRecogOn: Boolean = true
    private var idRecogOn: Boolean = true
    private var titleRecogOn: Boolean = true
    private var electronicSignOn = false

    private var listener:SimpleListener? =null

    private var faceRecognitionDesc: String? =null
    private var faceRecognitionSucc: String? =null
    private var speakArrays= ArrayList<String>()

    private var isHide = true
    private var trialGide = true
    private var electronicSign = true
    private var userOpen = false
    private var isSigning = false
    private var recordFinishNotifySucc = true


    /**
     * Unlike electronicNextStepRunnable, this one always advances to the next step, whatever the
     * current state.
     */
    private val runnable: Runnable = Runnable {
        showNextStep(true)
    }
    private val electronicNextStepRunnable: Runnable = object : Runnable {
        override fun run() {
            // Both flags are read when the runnable runs, not when it is posted, so a change to
            // isHide or electronicSign in between cancels the step advance.
            if (!isHide && electronicSign) {
                showNextStep(true)
            }
        }
    }
    // 录制前的环境检测：电池、耳机、蓝牙、音量、网络状态变化都通过广播监测
    private var mReceiver = object: BroadcastReceiver() {
        // Any action not matched below, and any null or empty action, is ignored.
        override fun onReceive(context:Context?, intent: Intent?) {
            val action = intent?.action
            Log.e("TAG",action)
            if (TextUtils.isEmpty(action)) {
                return
            }
            if (TextUtils.equals(action, Intent.ACTION_BATTERY_CHANGED)) {
                // 更新电池状态
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckBattery()
                }
            } else if (TextUtils.equals(action, Intent.ACTION_HEADSET_PLUG)) {
                // 耳机插拔监听
                val headSetStatus = intent!!.getIntExtra("state", -999) // -999为未获取到状态时的默认值
                // Broadcasts only update the pre-record hint view while it is a child of the root
                // layout. Before it is added, or after it is removed, they are dropped.
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    // A missing "state" extra yields -999. That value, like any value other than 0
                    // or 1, changes nothing.
                    if (headSetStatus == 0) {
                        // 拔出耳机
                        preRecordHintView?.wiredHeadsetConnectChange(false)
                    } else if (headSetStatus == 1) {
                        // 插入耳机
                        preRecordHintView?.wiredHeadsetConnectChange(true)
                    }
                }
            } else if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)){
                val blueTooth = intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, -999)
                // Only STATE_OFF is handled. Turning Bluetooth on reports nothing here, because a
                // headset counts as connected only through the headset connection broadcast below.
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    when (blueTooth) {
                        BluetoothAdapter.STATE_OFF -> {
                            // 蓝牙开关关闭
                            preRecordHintView?.bluetoothHeadsetConnectChange(false)
                        }
                    }
                }
            } else if(TextUtils.equals(action, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
                // 蓝牙连接状态改变时的广播状态值
                val blueTooth = intent!!.getIntExtra(BluetoothHeadset.EXTRA_STATE, -999)
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    // The intermediate connecting and disconnecting states are ignored. Only fully
                    // connected or fully disconnected changes the hint view.
                    when (blueTooth) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // 蓝牙耳机连接上
                            preRecordHintView?.bluetoothHeadsetConnectChange(true)
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            // 蓝牙耳机断开
                            preRecordHintView?.bluetoothHeadsetConnectChange(false)
                        }
                    }
                }
            } else if(TextUtils.equals(action, "android.media.VOLUME_CHANGED_ACTION")){
                // 音量发生变化
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckVolume()
                }
            } else if(TextUtils.equals(action, CONNECTIVITY_ACTION)){
                // 网络状态发生变化
                if(findViewById<RelativeLayout>(R.id.rl_root_tpsl).indexOfChild(preRecordHintView) != -1) {
                    preRecordHintView?.reCheckNetwork()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is kept on for the whole activity, so the display never sleeps while a
        // session is in progress.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.layout_record_activity_tpsl)
        // A missing policy list becomes an empty list rather than null.
        policyNumList = intent.getStringArrayListExtra("policy_num_list") ?: ArrayList()
        dirPath = intent.getStringExtra("dir_path") ?: ""
        // Only the value "trial" changes the flow below. Any other value, or none, takes the
        // tip-page path.
        from = intent.getStringExtra("from") ?: "default"
        idList = intent.getParcelableArrayListExtra("id_num")
        scanDateTime = intent.getStringExtra("scan_date_time")

        // This overwrites the "detail" initializer, so pageFrom is "default" unless the intent
        // says otherwise.
        pageFrom = intent.getStringExtra("page_from") ?: "default"

        //投保人信息
        appntName = intent.getStringExtra("applicant_name") ?: ""
        appntGender = intent.getIntExtra("applicant_gender", 0)
        recordType = intent.getStringExtra("record_type")
        appntBirthDay = intent.getStringExtra("applicant_birthday")
        appntAge = DateUtils.getAge(appntBirthDay)

        // Gson returns null for a null JSON string, so each config stays null when its extra is
        // absent.
        docShowConfig = Gson().fromJson(intent.getStringExtra("docShow_config"), DocShowConfig::class.java)
        speechShowConfig = Gson().fromJson(intent.getStringExtra("speechShow_config"), SpeechShowConfig::class.java)

        val watermarkConfig = Gson().fromJson(intent.getStringExtra("watermark_config"), WatermarkConfig::class.java)
        // The `== true` test makes a missing config, section or flag count as off.
        showLocation = watermarkConfig?.location?.on == true
        showTime = watermarkConfig?.time?.on == true

        forceReadConfig = Gson().fromJson(intent.getStringExtra("force_read_config"), ForceReadConfig::class.java)

        appntInsuredVerifyQrCode = intent.getParcelableExtra("appnt_insured_verify")

        sessionId = intent.getStringExtra("session_id")

        val mainLooper = Looper.getMainLooper()
        handler = object : Handler(mainLooper) {
            override fun handleMessage(msg: Message?) {
                val what: Int? = msg?.what
                // Only what == 257 is handled. Every other message on this main-thread handler is
                // dropped.
                if (what == 257) {
                    showExceptionDialog()
                }
            }
        }
        storagePath = "${this.getExternalFilesDir("")}/tmpPicture"

        productName = intent.getStringExtra("product_name") ?: ""
        bankCode =  intent.getStringExtra("bank_code") ?: ""
        applyOrPolicyCode =  intent.getStringExtra("apply_or_policy_code") ?: ""

        // Configs.videoParams must be set before this activity starts, or the !! throws during
        // onCreate.
        videoModel = VideoModel(Configs.videoParams!!.video.vResolutionWidth, Configs.videoParams!!.video.vResolutionHeight, Configs.videoParams!!.video.vBitrate, Configs.videoParams!!.video.vFrameNum)
        // 注册电池状态广播等异常状态变化广播
        registerBroadcastReceiver()
        initWidget()

        // Trial mode skips the tip page and starts the first step at once. trialHintView is
        // lateinit and assigned only on this branch, so code that reaches it outside trial mode
        // throws.
        if("trial" == from){
            trialHintView = TrialHintView(this)
            findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(trialHintView, MATCH_PARENT)
            showNextStep(true)
        }else{
            initTipPage()

        }
    }

    override fun createTheme(): Int {
        return R.style.AppTheme_Landscape_tpsl
    }

    override fun createPresenter(): IRecordPresenter {
        return RecordPresenter(this)
    }

    /**
     * The AI tasks pull their image data through these three getters. Data, width and height are
     * fetched by separate calls.
     */
    override fun getImageData(): ByteArray {
        return recordManager.imageData
    }

    override fun getImageWidth(): Int {
        return recordManager.imageWidth
    }

    override fun getImageHeight(): Int {
        return recordManager.imageHeight
    }

    private var textureViewMargin  = 0

    private var stepStartTime = 0
    private var speechFinishTime = 0

    private val REQUEST_CODE: Int = 256

    private var speechErrorCode = -1

}
