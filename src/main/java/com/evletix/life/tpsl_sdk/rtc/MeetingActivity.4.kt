package com.evletix.life.tpsl_sdk.rtc

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.ui.PreviewResultView
import com.evletix.life.tpsl_sdk.record.ui.TrialHintView
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.TrialNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.UserLocationRequest
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.LocationUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils

class MeetingActivity : BaseMVPActivity<IMeetingView, IMeetingPresenter>(),
    IMeetingView, TRTCMeetingDelegate,
    RemoteSignView.OnElectronicSignListener, OnDownloadListener, AITask.CallBack {

    private lateinit var stepItems: ArrayList<StepItem>
    private var stepStartTime: Int = 0
    private var currentStep = -1
    private var speechFinishTime: Int = 0
    private val results = ArrayList<StepIndex>()
    private var finished = false
    private lateinit var policyNumList: ArrayList<String>
    private var from = "default"
    private var trialGide = true
    private lateinit var trialHintView: TrialHintView
    internal var roomId = 0
    private var showLocation = false
    private lateinit var dirPath: String
    private lateinit var notifyRequest: RecordNotifyRequest
    private var recordFinishNotifySucc = false
    private var getLocalGeoFailDialog: BaseSelectDialog? = null
    private var getRemoteGeoFailDialog: BaseSelectDialog? = null
    private val organCode = Configs.agentInfo.orgCode

    private var currentTask: AITask? = null
    private fun stopTask() {
        //关闭当前任务
        currentTask?.stop()
        // Cleared so a later call does not stop the same task twice.
        currentTask = null
    }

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
                if (it.stepList.size == 0) {
                    for (item in stepItems) {
                        if (item.stepID == it.stepID) {
                            // The document fields stay null when the step has no docShow;
                            // otherwise they are filled, with needSign copied from docShow.
                            it.stepList.add(PreviewResult(item.stepID, item.stepName, 0, 0, true, false, "其他", if (item.docShow != null) false else null,
                                if (item.docShow != null) item.docShow!!.needSign else null, if (item.docShow != null) "其他" else null))
                            break
                        }
                    }
                }
                // Only the first result of each step is shown. An empty step gets a placeholder
                // first from the step item with the same stepID, so each result's stepID is
                // expected to match one in stepItems.
                realResults.add(it.stepList[0])
            }
            previewResultView.setResult(realResults)
        }
        previewResultView.setOnConfirmListener {
            if (it.size != 0) {
                //开始预览
                stepItems = ArrayList(originSteps.filter { originItem ->
                    it.any{ it.stepID == originItem.stepID }
                })
                // The replay keeps originSteps order, limited to the steps the user confirmed, and
                // restarts from the first of them.
                currentStep = 0
                findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.VISIBLE
                startSteps()
            } else {
                //结束录制，提示无效流程
                showStopRecordDialog()
            }
            // The preview panel is hidden on both branches, whether steps replay or recording
            // stops.
            findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.GONE
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun onNextStep() {
        // Until the finish notification has succeeded, each press only resends it instead of
        // moving through steps.
        if (!recordFinishNotifySucc) {
            showNextStep(false)
            stopRequest()
            return
        }
        showNextStep(false)
        // -1 means recording has not started yet.
        if (currentStep == -1) {
            // On the first trial press, the hint is removed and the tip page shown. Clearing
            // trialGide makes the next press start recording.
            if (from == "trial" && trialGide) {
                //测试版录制开始，做引导页
                findViewById<RelativeLayout>(R.id.rl_root_tpsl).removeView(trialHintView)
                trialGide = false
                initTipPage()
            } else {
                //开始录制
                showLoading("处理中...")
                if (showLocation) {
                    prepareLocalGeo()
                } else {
                    presenter.init()
                }
            }
        } else {
            // Check types 0 and 5 run no recognition task, so the step result is recorded directly
            // and the next step starts. Otherwise only the running task is stopped.
            if (this.currentCheckType == 0 || this.currentCheckType == 5) {
                onNoCheckResult()
                endSteps()
            } else {
                stopTask()
            }
        }
    }

    // 准备本地GEO信息
    private fun prepareLocalGeo() {
        val location = LocationUtils.getLocation(this.applicationContext)
        if (location == null) {
            showLocalGeoFailDialog()
        } else {
            presenter.init(UserLocationRequest(location.latitude, location.longitude, roomId))
        }
    }

    // 如果本地GEO信息错误，则提示用户没有GEO或者GEO错误
    private fun showLocalGeoFailDialog() {
        // No dialog is raised once finished, and a showing one is not stacked again.
        if (finished) return
        if (getLocalGeoFailDialog?.isShowing == true) {
            return
        }
        // Built once and reused on later failures.
        if (getLocalGeoFailDialog == null) {
            this.getLocalGeoFailDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("无位置信息，请再次尝试或者更换地点")
                .setConfirmText("再次尝试")
                .setCancelText("关闭")
                .setOnConfirmListener {
                    getLocalGeoFailDialog?.dismiss()
                    // The dialog is dismissed first, so a failed retry can show it again.
                    prepareLocalGeo()
                }
                .setOnCancelListener {
                    // This clears the loading shown when recording was requested.
                    hideLoading()
                    getLocalGeoFailDialog?.dismiss()
                }
                .build()
        }
        // Neither back nor an outside touch closes it, so the user must pick an action.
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
                    // Cancelling re-enables the start button so the user can try later.
                    setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), true)
                }
                .build()
        }
        getRemoteGeoFailDialog?.setCancelable(false)
        getRemoteGeoFailDialog?.setCanceledOnTouchOutside(false)
        getRemoteGeoFailDialog?.show()
    }

    private var currentCheckType = 0

    private fun onNoCheckResult() {
        val currentStepItem = stepItems[currentStep]
        // The result is marked final for check type 5 or for the last step.
        onRecognitionResult(PreviewResult(currentStepItem.stepID, currentStepItem.stepName, stepStartTime, speechFinishTime,
            currentCheckType == 5 || currentStep == stepItems.size - 1,
            true))
    }

    private fun endSteps() {
        // After finishing, no further step may start.
        if (finished) {
            return
        }
        // The end time is taken before the index moves, so it belongs to the step being left.
        updateStepEndTime()
        currentStep++
        speechFinishTime = 0
        startSteps()
    }

    private lateinit var recordStartTime: String
    private lateinit var recordMode: String

    private fun stopRequest() {
        if (from == "trial") {
            // A trial keeps nothing: the recording folder and temporary pictures are deleted.
            try {
                FileUtils.delete(dirPath)
                FileUtils.delete("${getExternalFilesDir("")}/tmpPicture")

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs in finally, so the trial notice is sent even if deletion throws.
                presenter.trialFinishNotify(TrialNotifyRequest(organCode, Configs.agentInfo.agentCode, Configs.agentInfo.agentType, Configs.agentInfo.name, StringUtils.policyNum2Str(policyNumList), recordStartTime))
            }
        } else {
            sendRecordFinishNotify()
        }
    }

    private fun sendRecordFinishNotify(){
        notifyRequest = RecordNotifyRequest(Configs.source, StringUtils.policyNum2Str(policyNumList), Configs.comCode, recordStartTime, "4.2.0", Configs.deviceId, recordMode)
        presenter.recordFinishNotify(notifyRequest)
    }
}
