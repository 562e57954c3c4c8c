package com.evletix.life.tpsl_sdk.rtc

import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.extensions.bringToFrontWithVisibility
import com.evletix.life.tpsl_sdk.extensions.setScaleAnim
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.ui.MeetingMemberLayout
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.rtc.ui.ScrollRelativeLayout
import com.evletix.life.tpsl_sdk.service.model.DocShowConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignConfig
import com.evletix.life.tpsl_sdk.service.model.ElectronicSignInfo
import com.evletix.life.tpsl_sdk.service.model.ForceReadConfig
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.IdentityVerificationItem
import com.evletix.life.tpsl_sdk.service.model.RecordResult
import com.evletix.life.tpsl_sdk.service.model.SignedDocs
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.UploadIDPicture
import com.evletix.life.tpsl_sdk.service.model.UploadPicture
import com.evletix.life.tpsl_sdk.service.model.UploadVideo
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils

class MeetingActivity : BaseMVPActivity<IMeetingView, IMeetingPresenter>(), IMeetingView,
    TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener, OnDownloadListener, AITask.CallBack {

    /** 录制唯一编号 */
    private lateinit var recordingNo: String

    /** 录制类型 */
    private lateinit var recordType: String

    /** 录制开始时间 */
    private lateinit var recordStartTime: String

    /** 房间号 */
    private var roomId = 0

    /** 用户id */
    private lateinit var userId: String

    /** 步骤列表 */
    private lateinit var stepItems: ArrayList<StepItem>

    /** 保单号 */
    private lateinit var policyNumList: ArrayList<String>

    /** 投保人姓名 */
    private lateinit var appntName: String

    /** 投保人性别 */
    private var appntGender = 0

    /** 合同号*/
    private lateinit var contNo: String

    /** 当前步骤 */
    private var currentStep = -1

    /** 证件信息列表 */
    private var idList: ArrayList<RoleEntity>? = null

    /** 身份核验结果 */
    private var identityCheckResult: ArrayList<IdentityVerificationItem>? = null

    private var remoteSignView: RemoteSignView? = null
    private lateinit var currentSlideUserId: String
    private var customerSlide = false
    private var isSigning = false
    private var isTinyWindow = false
    private var showTime = false
    private var showLocation = false
    private var scanDateTime: String? = null

    private var videoLength = 0

    /** 地理位置 */
    private var geoLocations: ArrayList<GeoLocation>? = null
    private var docShowConfig: DocShowConfig? = null
    private var forceReadConfig: ForceReadConfig? = null
    private val results = arrayListOf<StepIndex>()
    private fun startElectronicSign() {
        // Shown as a one-based position, e.g. currentStep 2 of 5 steps gives "3/5". currentStep
        // must already be a valid index here, since stepItems[currentStep] throws at its initial
        // -1.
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
            findViewById<RelativeLayout>(R.id.rl_root_tpsl)
                .addView(this, RelativeLayout.LayoutParams(-1, -1))
        }
        // The sign view fills the root, so the meeting layout is raised afterwards to stay visible
        // above it.
        findViewById<ScrollRelativeLayout>(R.id.rl_meeting_tpsl).bringToFront()
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).showVisibility(false)
        // When the previous step showed a document, the session is self-read and no signing is
        // under way, the video is only given the authority indicator and is not shrunk again.
        val isComingBackForSign = currentStep - 1 >= 0 && isSelfRead() && stepItems[currentStep - 1].docShow != null && !isSigning
        if (isComingBackForSign) findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).showTransferAuthorityIndicator(customerSlide, currentSlideUserId)
        else showTextureViewAnim()
    }

    /**
     * true shrinks the meeting view from full root size to 230x133 dp and shows the record info;
     * false runs the same animation in reverse.
     */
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
        // The time indicator is moved only when it is shown.
        if (showTime) findViewById<TextView>(R.id.tv_local_time_tpsl).apply {
            bringToFront()
            val leftMargin = DisplayUtils.dip2px(this@MeetingActivity, if (isShrink) 8f else 16f)
            val topMargin = DisplayUtils.dip2px(this@MeetingActivity, if (isShrink) 10f else 58f)
            // Converted from dp and set in pixels, so the text follows screen density and not the
            // user's font scale.
            val textSize = DisplayUtils.dip2px(this@MeetingActivity, if (isShrink) 6f else 12f)
            // Assigning the params back to the TextView is what applies the new margins.
            with(layoutParams as RelativeLayout.LayoutParams) {
                this.leftMargin = leftMargin
                this.topMargin = topMargin
                layoutParams = this
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        }
        if (showLocation) findViewById<MeetingMemberLayout>(R.id.ll_meeting_member).shrinkLocationIndicator(isShrink)
    }

    fun showElectronicNextStep(show: Boolean, onClickListener: View.OnClickListener? = null) {
        findViewById<TextView>(R.id.tv_electronic_next_step_tpsl).bringToFrontWithVisibility(show)
        // A null listener keeps any listener set earlier.
        onClickListener?.let { findViewById<TextView>(R.id.tv_electronic_next_step_tpsl).setOnClickListener(it) }
    }

    private fun createRecordResult(): RecordResult {
        val self = isSelfRead()
        val video = UploadVideo(contNo, recordStartTime, videoLength, "video", "mp4", "D", "")
        val idPics = arrayListOf<UploadIDPicture>().apply {
            idList?.forEach {
                // The picture is named by the MD5 of the certificate code; role 2 is tagged
                // AIDPic, all other roles IIDPic.
                val pic = StringUtils.decode2MD5(it.certiCode)
                val picType = if (it.role == 2) "AIDPic" else "IIDPic"
                add(UploadIDPicture(pic, "jpg", picType))
            }
        }
        val pics = arrayListOf<ArrayList<UploadPicture>>().apply {
            for (result in results) {
                // One inner list per StepIndex, in the order of results. The inner list's add
                // takes only UploadPicture, so add(this) goes to the outer list.
                arrayListOf<UploadPicture>().apply {
                    for (stepResult in result.stepList) {
                        // Duration is 0 while stepEndTime is 0, meaning the step has not ended;
                        // e.g. timeStamp 1000 and stepEndTime 4000 give 3000. The result code and
                        // text are null unless showPreviewResult is set, and speech finish times
                        // are null in self-read mode.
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
        val signedDocs = arrayListOf<SignedDocs>().apply {
            // Only the first entry of each step list carries signed documents; empty step lists
            // are skipped so index 0 cannot throw.
            results.filter { it.stepList.size > 0 && it.stepList[0].docSignedList != null }.forEach {
                it.stepList[0].docSignedList!!.forEach { doc ->
                    add(doc)
                }
            }
        }
        // Stays null when no locations were collected; each copy has its first flag set to false.
        val geoLocation = geoLocations?.run {
            arrayListOf<GeoLocation>().apply {
                for (geoLocation in this@run) {
                    add(GeoLocation(false, geoLocation.cityName, geoLocation.longitude, geoLocation.latitude, geoLocation.roles))
                }
            }
        }
        // An empty signedDocs list is sent as null.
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
        val sp = getSharedPreferences("preview_result", MODE_PRIVATE)
        // Stored per contract number; a null result is saved as an empty string. apply() writes in
        // the background.
        sp.edit().putString(contNo, result ?: "").apply()
    }
}
