/*
 * Shows quality-check results and policy details in two swipeable tabs, and lets the user start a
 * rectification recording either locally or through a remote meeting. The local button asks the
 * presenter for a verification session and the remote button asks it to create a room. The replies
 * come back through the view callbacks, which either go straight to the next screen or first show
 * an agent identity check by face or SMS. Those callbacks fill shared fields (sessionId,
 * verifyAgent, localRecord, room credentials), which the navigation methods later copy into intent
 * extras. Policy details and config values are stored only when the detail fragment reports
 * success, and the navigation methods stop while they are missing.
 */
package com.evletix.life.tpsl_sdk.rectify

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.bumptech.glide.Glide
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.dialog.AgentIdentityVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.faceverify.FaceVerifyActivity
import com.evletix.life.tpsl_sdk.main.ui.IndicatorView
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.rectify.adapter.RectifyPageAdapter
import com.evletix.life.tpsl_sdk.rectify.fragment.RectifyCheckResultFragment
import com.evletix.life.tpsl_sdk.rectify.fragment.RectifyPolicyDetailFragment
import com.evletix.life.tpsl_sdk.rectify.fragment.contract.IRectifyPresenter
import com.evletix.life.tpsl_sdk.rectify.fragment.contract.IRectifyView
import com.evletix.life.tpsl_sdk.rectify.fragment.contract.RectifyPresenter
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.rtc.MeetingActivity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.CreateRoomRequest
import com.evletix.life.tpsl_sdk.service.model.CreateRoomResponse
import com.evletix.life.tpsl_sdk.service.model.LocalVerifyResponse
import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.service.model.QRCode
import com.evletix.life.tpsl_sdk.service.model.RtcConfig
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifyAgent
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSResponse
import com.evletix.life.tpsl_sdk.utils.AgentVerifyType
import com.evletix.life.tpsl_sdk.utils.ConfigUtils
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.LocationUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.google.gson.Gson

/**
 * Serves as the presenter's view and as the callback target for the video and policy-detail
 * fragments in the pager.
 */
class RectifyActivity : BaseMVPActivity<IRectifyView, IRectifyPresenter>(), RectifyCheckResultFragment.OnVideoCallback, RectifyPolicyDetailFragment.OnPolicyDetailCallback, IRectifyView {

    private lateinit var adapter: RectifyPageAdapter // 适配器
    internal lateinit var tabList: ArrayList<TextView> // tab 集合
    internal var currentPosition = 0 // 选项卡当前位置
    internal var tabWidth = 0f // 选项宽度(用于计算指示器偏移量)
    /**
     * Raw policy number string from the launching intent, empty when the extra is absent.
     * StringUtils.str2PolicyNumList turns it into the list passed to the next screens.
     */
    lateinit var policyNumList: String
    /**
     * May be null. It is passed on to the next screens unchanged.
     */
    private var scanDateTime: String? = null
    lateinit var contNo: String
    private lateinit var appntName: String
    /**
     * Output directory for this launch, named by the launch time in milliseconds under the app's
     * external files directory.
     */
    private lateinit var dirPath: String
    private var appntGender = 0
    /**
     * Null until onPolicyDetailSucc runs. createRoom, toRecord, toMeeting and toFaceVerify all
     * stop with a message while it is null.
     */
    private var policyList: ArrayList<PolicyDetailItem>? = null
    /**
     * These four config values are read by key from the config response in onPolicyDetailSucc and
     * forwarded as extras. They stay null if details never load.
     */
    private var docShowConfig: String? = null
    private var speechShowConfig: String? = null
    private var watermarkConfig: String? = null
    private var forceReadConfig: String? = null
    lateinit var recordType: String
    /**
     * Set only by the local verification session, so it is only forwarded on the local path.
     */
    private var appntInsuredVerifyQrcode: QRCode? = null

    private var verifyAgent: VerifyAgent? = null // 代办人
    private var agentVerifyDialog: AgentIdentityVerifyDialog? = null // 代理人身份校验弹窗
    private var smsVerifyTipDialog: BaseSelectDialog? = null // 短信验证提示弹窗
    private var smsVerifyDialog: SmsVerifyDialog? = null // 短信验证弹窗
    /**
     * Comes from the room response (only when a check is required) or from the local verification
     * session. sendSMS and SMS verification refuse to run while it or verifyAgent is null.
     */
    private var sessionId: String? = null
    /**
     * createRoomSucc sets this to false and getVerifySessionSucc sets it to true. The SMS success
     * handler reads it to choose between recording and the meeting.
     */
    private var localRecord = true // 是否是本地录制

    // RTC相关
    private var roomId = 0
    /**
     * These room fields are filled only by createRoomSucc. On the local path they keep 0, null or
     * false, yet toFaceVerify still sends them.
     */
    private var roomMaxUserNum = 0
    private var userId: String? = null
    private var userDocSliding = false
    private var sdkAppId = 0
    private var userSign: String? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_rectify_activity_tpsl)
        policyNumList = intent.getStringExtra("policy_num_list")?: ""
        contNo = intent.getStringExtra("contNo")?: ""
        scanDateTime = intent.getStringExtra("scan_date_time")
        appntName = intent.getStringExtra("applicant_name")?: ""
        appntGender = intent.getIntExtra("applicant_gender", 0)
        // The record_type extra is required. A missing value throws here, because later code
        // compares and forwards it as non-null.
        recordType = intent.getStringExtra("record_type")!!
        // For example, a launch at time t gives "<external files dir>/t", so each launch writes to
        // a separate directory.
        dirPath = getExternalFilesDir("").toString() + "/" + System.currentTimeMillis()
        initWidget()
    }

    override fun createPresenter(): IRectifyPresenter {
        return RectifyPresenter(this)
    }

    @SuppressLint("SetTextI18n")
    private fun initWidget() {
        initToolbar()
        initViewPager()
        // The record type "POS-PS" gets the preservation label, and every other type gets the
        // application-form label.
        findViewById<TextView>(R.id.tv_policy_detail_tpsl).text = if (recordType == "POS-PS") "保全信息" else "投保单信息"
        // The local button starts enabled. onPolicyDetailFail disables it again.
        findViewById<TextView>(R.id.tv_record_tpsl).setClickState(true)
        findViewById<TextView>(R.id.tv_record_tpsl).setOnClickListener {
            onLocalRecord()
        }
        // The remote button is shown or hidden only by the RTC config in onPolicyDetailSucc.
        findViewById<TextView>(R.id.tv_remote_record_tpsl).setOnClickListener { createRoom() }
    }

    private fun createRoom() {
        // Returns without showing the loading state, and reports the problem through the same
        // failure path a server error uses.
        policyList?: run {
            createRoomFail("保单详情为空")
            return
        }
        showLoading("加载中...")
        // This local list shadows the policyNumList field. It is built from the loaded details,
        // not from the intent string.
        val policyNumList = ArrayList<String>()
        policyList?.let {
            for (item in it) {
                policyNumList.add(item.content.busiNum)
            }
        }
        val agentCode = Configs.agentInfo.agentCode
        val agentType = Configs.agentInfo.agentType
        val busiItemNo = StringUtils.policyNum2Str(policyNumList)
        val request = CreateRoomRequest(agentCode, agentType, busiItemNo, recordType)
        // The reply arrives in createRoomSucc or createRoomFail, and both hide the loading shown
        // above.
        presenter.createRoom(request)
    }

    private fun initToolbar() {
        findViewById<ImageView>(R.id.iv_back_tpsl).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tv_title_tpsl).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_title_tpsl).text = "整改"
    }

    private fun initViewPager() {
        // Width is only known after layout, so the indicator is first centred under tab 0 at half
        // the tab width once the view has been measured.
        findViewById<TextView>(R.id.tv_preview_result_tpsl).post {
            tabWidth = findViewById<TextView>(R.id.tv_preview_result_tpsl).width.toFloat()
            findViewById<IndicatorView>(R.id.indicator_tpsl).setOffset(tabWidth / 2)
        }
        findViewById<TextView>(R.id.tv_preview_result_tpsl).text = "质检结果"
        adapter = RectifyPageAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.vp_tpsl).adapter = adapter
        findViewById<ViewPager>(R.id.vp_tpsl).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Centre of tab position is tabWidth/2*(2*position+1), plus the swiped fraction of
                // a tab. For example, with tabWidth 200 at position 0 and offset 0.5: 100 + 100 =
                // 200, halfway between centres 100 and 300.
                findViewById<IndicatorView>(R.id.indicator_tpsl).setOffset(tabWidth / 2f * (position * 2 + 1) + tabWidth * positionOffset)
            }

            override fun onPageSelected(position: Int) {
                // Kept so a tab click knows where the indicator animation should start.
                currentPosition = position
                for (view in tabList) {
                    view.isSelected = position == tabList.indexOf(view)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Assigned after the listener is added, so it must exist before the first page change
        // reaches onPageSelected.
        tabList = arrayListOf(findViewById(R.id.tv_preview_result_tpsl),
                findViewById(R.id.tv_policy_detail_tpsl))

        for (tab in tabList) {
            tab.setOnClickListener {
                val position = tabList.indexOf(tab)
                // With tabWidth 200, moving from tab 0 to tab 1 animates the indicator from 100 to
                // 300.
                val start = tabWidth / 2f * (currentPosition * 2 + 1)
                val stop = tabWidth / 2f * (position * 2 + 1)
                findViewById<IndicatorView>(R.id.indicator_tpsl).setAnimation(start, stop)
                // The page jumps without smooth scrolling, and the indicator is moved by the
                // animation above instead.
                findViewById<ViewPager>(R.id.vp_tpsl).setCurrentItem(position, false)
                for (view in tabList) {
                    view.isSelected = position == tabList.indexOf(view)
                }
            }
        }
        // Matches the pager's initial page 0.
        tabList[0].isSelected = true
    }

    private fun onLocalRecord() {
        // If details have not loaded, this list stays empty and the request still goes out. The
        // reply arrives in getVerifySessionSucc or getVerifySessionFail.
        val policyNumList = ArrayList<String>()
        policyList?.let {
            for (item in it) {
                policyNumList.add(item.content.busiNum)
            }
        }
        presenter.getVerifySession(LocalVerifySessionRequest(StringUtils.policyNum2Str(policyNumList), Configs.deviceId))
    }

    /**
     * 代理人身份校验
     *
     * @param checkType 0免校验 1只能人脸 2只能短信 3人脸+短信
     * @param phoneNum  预留手机号
     */
    private fun showAgentVerifyDialog(checkType: Int, phoneNum: String?) {
        // Only FACE, SMS and BOTH build a dialog. Callers never pass NO_CHECK because they branch
        // on it first.
        when (checkType) {
            // Face only: the SMS option is hidden, and face verification is told no SMS fallback
            // exists.
            AgentVerifyType.FACE -> agentVerifyDialog = AgentIdentityVerifyDialog.Builder()
                    .setContext(this)
                    .setAgentName(verifyAgent?.name)
                    .smsVerifyAvailable(false)
                    .setOnFaceVerifyListener {
                        // Each listener clears the field before moving on, so the next call builds
                        // a fresh dialog.
                        agentVerifyDialog = null
                        toFaceVerify(false)
                    }.build()
            AgentVerifyType.SMS -> agentVerifyDialog = AgentIdentityVerifyDialog.Builder()
                    .setContext(this)
                    .setAgentName(verifyAgent?.name)
                    .faceVerifyAvailable(false)
                    .setOnSmsVerifyListener {
                        agentVerifyDialog = null
                        // With no reserved phone number, the tip dialog is shown instead of
                        // sending a code.
                        if (TextUtils.isEmpty(phoneNum)) {
                            showAgentSMSVerifyTipDialog()
                        } else {
                            sendSMS()
                        }
                    }.build()
            AgentVerifyType.BOTH -> agentVerifyDialog = AgentIdentityVerifyDialog.Builder()
                    .setContext(this)
                    .setAgentName(verifyAgent?.name)
                    .smsVerifyAvailable(verifyAgent?.cellphone != null)
                    .setOnFaceVerifyListener {
                        agentVerifyDialog = null
                        toFaceVerify(verifyAgent?.cellphone != null)
                    }
                    .setOnSmsVerifyListener {
                        agentVerifyDialog = null
                        if (TextUtils.isEmpty(phoneNum)) {
                            showAgentSMSVerifyTipDialog()
                        } else {
                            sendSMS()
                        }
                    }.build()
        }
        agentVerifyDialog?.setCanceledOnTouchOutside(false)
        agentVerifyDialog?.show()
    }

    /** 短信验证提示弹窗 */
    private fun showAgentSMSVerifyTipDialog() {
        // The tip dialog is built once and reused until it is confirmed, which dismisses it and
        // clears the field.
        if (smsVerifyTipDialog == null) {
            smsVerifyTipDialog = BaseSelectDialog.Builder()
                    .setContext(this)
                    .setMessage("未在系统预留手机号，请补充手机号")
                    .setConfirmText("知道了")
                    .showCancel(false)
                    .setOnConfirmListener {
                        smsVerifyTipDialog?.dismiss()
                        smsVerifyTipDialog = null
                    }.build()
        }
        smsVerifyTipDialog?.setCanceledOnTouchOutside(false)
        smsVerifyTipDialog?.show()
    }

    private fun sendSMS(isResend: Boolean = false) {
        if (sessionId == null || verifyAgent == null) {
            showMessage("参数为空")
            return
        }
        // This request's device id is the current time in milliseconds, not Configs.deviceId.
        val deviceId = System.currentTimeMillis().toString()
        // isResend is forwarded unchanged. Success arrives in sendSMSSucc for both first sends and
        // resends.
        presenter.sendSMS(sessionId!!, SendSMSRequest(deviceId, verifyAgent!!), isResend)
    }

    /** 到录制页面 */
    private fun toRecord() {
        policyList?: run {
            showMessage("保单列表为空")
            return
        }
        // The first entry, role 2, holds the applicant certiCode of the first policy. Role 3
        // entries follow, one per key in each policy's map.
        val idNumList = java.util.ArrayList<RoleEntity>() // 身份证号列表
        val insuredIdNum: String = policyList!![0].content.applicant.certiCode
        idNumList.add(RoleEntity(2, insuredIdNum))
        // The HashSet drops entries that RoleEntity treats as equal, so a person appearing in
        // several policies is listed once.
        val applicantIdNumSet: MutableSet<RoleEntity> = HashSet()
        for (item in policyList!!) {
            // Each policy's map must be non-null here, or this throws.
            for (role in item.map!!.keys) {
                val idNum: String = role.certiCode
                applicantIdNumSet.add(RoleEntity(3, idNum))
            }
        }
        idNumList.addAll(applicantIdNumSet)
        val applicantBirthday = if (policyList!!.size > 0) policyList!![0].content?.applicant?.birthday else null
        val recordIntent = Intent(this@RectifyActivity, RecordActivity::class.java)
        recordIntent.putStringArrayListExtra("policy_num_list", StringUtils.str2PolicyNumList(policyNumList))
        recordIntent.putExtra("dir_path", dirPath)
        recordIntent.putParcelableArrayListExtra("id_num", idNumList)
        recordIntent.putExtra("scan_date_time", scanDateTime)
        recordIntent.putExtra("page_from", "rectify")
        recordIntent.putExtra("applicant_name", appntName)
        recordIntent.putExtra("applicant_gender", appntGender)
        recordIntent.putExtra("record_type", recordType)
        recordIntent.putExtra("docShow_config", docShowConfig)
        recordIntent.putExtra("speechShow_config", speechShowConfig)
        recordIntent.putExtra("watermark_config", watermarkConfig)
        recordIntent.putExtra("force_read_config", forceReadConfig)
        recordIntent.putExtra("appnt_insured_verify", appntInsuredVerifyQrcode)
        recordIntent.putExtra("session_id", sessionId)
        recordIntent.putExtra("applicant_birthday", applicantBirthday)
        startActivity(recordIntent)
        // Only the local path finishes this activity. The meeting and face-verify paths leave it
        // on the back stack.
        finish()
    }

    /** 到远程会议页面 */
    private fun toMeeting() {
        policyList?: run {
            showMessage("保单列表为空")
            return
        }
        // Login is asynchronous, and code 0 means success. The loading shown by createRoom is
        // hidden here on success, or in createRoomFail on any other code.
        TRTCMeeting.sharedInstance(this).login(sdkAppId, userId, userSign) { code, msg ->
            if (code == 0) {
                hideLoading()
                val idNumList = java.util.ArrayList<RoleEntity>() // 身份证号列表
                val insuredIdNum: String = policyList!![0].content.applicant.certiCode
                idNumList.add(RoleEntity(2, insuredIdNum))
                val applicantIdNumSet: MutableSet<RoleEntity> = HashSet()
                for (item in policyList!!) {
                    for (role in item.map!!.keys) {
                        val idNum: String = role.certiCode
                        applicantIdNumSet.add(RoleEntity(3, idNum))
                    }
                }
                idNumList.addAll(applicantIdNumSet)
                val applicantBirthday = if (policyList!!.size > 0) policyList!![0].content?.applicant?.birthday else null
                // Carries the room credentials but not the session id or the QR code info that the
                // local path sends.
                val recordIntent = Intent(this@RectifyActivity, MeetingActivity::class.java)
                recordIntent.putStringArrayListExtra("policy_num_list", StringUtils.str2PolicyNumList(policyNumList))
                recordIntent.putExtra("dir_path", dirPath)
                recordIntent.putParcelableArrayListExtra("id_num", idNumList)
                recordIntent.putExtra("scan_date_time", scanDateTime)
                recordIntent.putExtra("page_from", "rectify")
                recordIntent.putExtra("applicant_name", appntName)
                recordIntent.putExtra("applicant_gender", appntGender)
                recordIntent.putExtra("record_type", recordType)
                recordIntent.putExtra("roomId", roomId)
                recordIntent.putExtra("room_max_user_num", roomMaxUserNum)
                recordIntent.putExtra("userId", userId)
                recordIntent.putExtra("customer_slide", userDocSliding)
                recordIntent.putExtra("docShow_config", docShowConfig)
                recordIntent.putExtra("speechShow_config", speechShowConfig)
                recordIntent.putExtra("watermark_config", watermarkConfig)
                recordIntent.putExtra("force_read_config", forceReadConfig)
                recordIntent.putExtra("applicant_birthday", applicantBirthday)
                startActivity(recordIntent)
            } else {
                createRoomFail(msg)
            }
        }
    }

    /**
     * Reached from both the local and the remote path. It carries the union of their extras plus
     * agent, SMS and localRecord data, so the next screen has what either path needs.
     */
    private fun toFaceVerify(smsVerifyAvailable: Boolean) {
        policyList?: run {
            showMessage("保单列表为空")
            return
        }
        val idNumList = java.util.ArrayList<RoleEntity>() // 身份证号列表
        val insuredIdNum: String = policyList!![0].content.applicant.certiCode
        idNumList.add(RoleEntity(2, insuredIdNum))
        val applicantIdNumSet: MutableSet<RoleEntity> = HashSet()
        for (item in policyList!!) {
            for (role in item.map!!.keys) {
                val idNum: String = role.certiCode
                applicantIdNumSet.add(RoleEntity(3, idNum))
            }
        }
        idNumList.addAll(applicantIdNumSet)
        val recordIntent = Intent(this@RectifyActivity, FaceVerifyActivity::class.java)
        recordIntent.putStringArrayListExtra("policy_num_list", StringUtils.str2PolicyNumList(policyNumList))
        recordIntent.putExtra("dir_path", dirPath)
        recordIntent.putParcelableArrayListExtra("id_num", idNumList)
        recordIntent.putExtra("page_from", "rectify")
        recordIntent.putExtra("scan_date_time", scanDateTime)
        recordIntent.putExtra("applicant_name", appntName)
        recordIntent.putExtra("applicant_gender", appntGender)
        recordIntent.putExtra("record_type", recordType)
        recordIntent.putExtra("roomId", roomId)
        recordIntent.putExtra("room_max_user_num", roomMaxUserNum)
        recordIntent.putExtra("userId", userId)
        recordIntent.putExtra("customer_slide", userDocSliding)
        recordIntent.putExtra("docShow_config", docShowConfig)
        recordIntent.putExtra("speechShow_config", speechShowConfig)
        recordIntent.putExtra("watermark_config", watermarkConfig)
        recordIntent.putExtra("force_read_config", forceReadConfig)
        recordIntent.putExtra("session_id", sessionId)
        recordIntent.putExtra("verify_agent", verifyAgent)
        recordIntent.putExtra("sms_available", smsVerifyAvailable)
        recordIntent.putExtra("local_record", localRecord)
        recordIntent.putExtra("sdk_appid", sdkAppId)
        recordIntent.putExtra("user_sign", userSign)
        recordIntent.putExtra("appnt_insured_verify", appntInsuredVerifyQrcode)
        recordIntent.putExtra("agent_name", verifyAgent?.name)
        recordIntent.putExtra("agent_phone", verifyAgent?.cellphone)
        recordIntent.putExtra("applicant_birthday", policyList!![0].content?.applicant?.birthday)
        startActivity(recordIntent)
    }

    /**
     * Room credentials are stored first, so toMeeting can use them right away or after the agent
     * check.
     */
    override fun createRoomSucc(response: CreateRoomResponse) {
        hideLoading()
        roomId = response.roomId
        roomMaxUserNum = response.maxUserNum
        userId = response.userId
        userDocSliding = response.userDocSliding
        sdkAppId = response.sdkAppId
        userSign = response.userSign
        // Marks the remote path, so a later SMS success leads to toMeeting.
        localRecord = false
        // With no check required, the session and agent fields are left unchanged and the meeting
        // starts at once.
        if (response.checkType == AgentVerifyType.NO_CHECK) { // 无需校验
            toMeeting()
        } else {
            sessionId = response.identityCheckSession
            verifyAgent = response.agentInfo
            showAgentVerifyDialog(response.checkType, verifyAgent?.cellphone)
        }
    }

    /**
     * Also reached locally when the policy list is empty and when meeting login fails. Every
     * message gets the same failure prefix.
     */
    override fun createRoomFail(message: String) {
        hideLoading()
        showMessage("会议进入失败, $message")
    }

    override fun sendSMSSucc() {
        // The SMS dialog is built once and reused for resends. Its listeners read the fields when
        // they fire, not when the dialog is built.
        if (smsVerifyDialog == null) {
            smsVerifyDialog = SmsVerifyDialog.Builder()
                    .setContext(this)
                    .setPhoneNum(verifyAgent?.cellphone)
                    .setOnResendSmsListener { sendSMS(true) }
                    .setOnVerifySuccListener {
                        // The same dialog serves both paths. localRecord at the moment of success
                        // decides the target screen.
                        if (localRecord) {
                            // 本地录制
                            toRecord()
                        } else {
                            // 远程会议
                            toMeeting()
                        }
                    }
                    .setOnVerifyListener { smsCode ->
                        if (sessionId == null || verifyAgent == null) {
                            showMessage("参数为空")
                            return@setOnVerifyListener
                        }
                        // Location may be unavailable, in which case latitude and longitude are
                        // sent as null.
                        val location = LocationUtils.getLocation(applicationContext)
                        // As in sendSMS, the current time in milliseconds is used as the device
                        // id.
                        presenter.verifySMS(sessionId!!, VerifySMSRequest(smsCode, System.currentTimeMillis().toString(), verifyAgent!!, location?.latitude, location?.longitude))
                    }.build()
        }
        smsVerifyDialog?.let { dialog ->
            dialog.setCanceledOnTouchOutside(false)
            // Show and dismiss hooks are reattached each time, so the dialog's own onShow and
            // onDismiss run every time it opens or closes.
            dialog.setOnShowListener { dialog.onShow() }
            dialog.setOnDismissListener { dialog.onDismiss() }
            dialog.show()
        }
    }

    override fun sendSMSFail(message: String) {
        showMessage(message)
    }

    override fun verifySMSSucc(response: VerifySMSResponse) {
        // The result goes to the dialog, which owns the code-entry state and the success listener.
        smsVerifyDialog?.onVerifySuccess()
    }

    override fun verifySMSFail(message: String) {
        // The failure message is not shown here. Only the dialog is told the code failed.
        smsVerifyDialog?.onVerifyFail()
    }

    override fun getVerifySessionSucc(response: LocalVerifyResponse) {
        // The QR code info and the session are stored before branching, so every route below
        // carries them into RecordActivity.
        appntInsuredVerifyQrcode = response.appntInsuredCheckQrcodeInfo
        sessionId = response.identityCheckSession
        localRecord = true
        // If the agent check already passed, no dialog is shown and recording starts at once.
        if (response.agentVerifySucc()) { // 代理人校验已通过
            toRecord()
        } else {
            // When the check has not passed, agentCheckInfo is required and throws if null.
            response.agentCheckInfo!!.let {
                if (it.checkType == AgentVerifyType.NO_CHECK) {
                    toRecord()
                } else {
                    verifyAgent = it.checkPerson
                    showAgentVerifyDialog(it.checkType, verifyAgent?.cellphone)
                }
            }
        }
    }

    override fun getVerifySessionFail(message: String) {
        showMessage(message)
    }

    override fun onVideoPlay(videoUrl: String?, videoCover: String?) {
        // A null URL leaves the player's previous setup in place, but the cover image is still
        // loaded.
        if (videoUrl != null) {
            findViewById<JzvdStd>(R.id.video_view_tpsl).setUp(videoUrl, "", 0)
        }
        Glide.with(this).load(videoCover).into(findViewById<JzvdStd>(R.id.video_view_tpsl).thumbImageView)
    }

    @SuppressLint("SetTextI18n")
    override fun onPolicyDetailSucc(policyList: java.util.ArrayList<PolicyDetailItem>, configResponse: ConfigResponse) {
        // The RTC value is parsed as JSON. A missing value or a JSON null yields a null bean,
        // which keeps the remote button hidden.
        val remoteConfig = ConfigUtils.parseConfigValue("RTC", configResponse.dataItems)
        val remoteConfigBean = Gson().fromJson(remoteConfig, RtcConfig::class.java)
        val remoteOn = remoteConfigBean?.on ?: false
        findViewById<TextView>(R.id.tv_remote_record_tpsl).showVisibility(remoteOn)
        findViewById<TextView>(R.id.tv_remote_record_tpsl).isSelected = true
        docShowConfig = ConfigUtils.parseConfigValue("DOCSHOW", configResponse.dataItems)
        speechShowConfig = ConfigUtils.parseConfigValue("VoiceBroadcast", configResponse.dataItems)
        watermarkConfig = ConfigUtils.parseConfigValue("WATERMARK", configResponse.dataItems)
        forceReadConfig = ConfigUtils.parseConfigValue("FORCEREAD", configResponse.dataItems)
        // Stored last, after the config fields. A non-null list is what lets createRoom and the
        // navigation methods proceed.
        this.policyList = policyList
    }

    override fun onPolicyDetailFail(message: String) {
        showMessage(message)
        // On failure both record actions are blocked: remote is hidden and local is disabled.
        findViewById<TextView>(R.id.tv_remote_record_tpsl).showVisibility(false)
        findViewById<TextView>(R.id.tv_record_tpsl).setClickState(false)
    }

    override fun onBackPressed() {
        // When the video player handles back, for example by leaving full screen, nothing else
        // happens.
        if (Jzvd.backPress()) {
            return
        }
        // super is not called. FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
        // MainTabActivity, including this one, when it sits below in the stack.
        val intent = Intent(this, MainTabActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onPause() {
        super.onPause()
        // Players are released on pause and again on destroy, so no video keeps playing once the
        // screen leaves the foreground.
        Jzvd.releaseAllVideos()
    }

    override fun onDestroy() {
        super.onDestroy()
        Jzvd.releaseAllVideos()
    }
}
