package com.evletix.life.tpsl_sdk.rtc

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.extensions.bringToFrontWithVisibility
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.record.download.OnDownloadListener
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingPresenter
import com.evletix.life.tpsl_sdk.rtc.contract.IMeetingView
import com.evletix.life.tpsl_sdk.rtc.message.MessageManager
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeetingDelegate
import com.evletix.life.tpsl_sdk.rtc.record.MeetingRecordManager
import com.evletix.life.tpsl_sdk.rtc.ui.RemoteSignView
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.FileUtils
import java.io.File

class MeetingActivity : BaseMVPActivity<IMeetingView, IMeetingPresenter>(), IMeetingView, TRTCMeetingDelegate, RemoteSignView.OnElectronicSignListener,
    OnDownloadListener, AITask.CallBack {
    private lateinit var stepItems: ArrayList<StepItem>
    private var currentStep = -1

    /**
     * 播报速度，1:高速播报；2:中速播报
     */
    internal var speechSpeed = 1
    private var videoLength = 0
    private var recordedTime = 0
    private var stepStartTime = 0
    private var speechFinishTime = 0
    private lateinit var dirPath: String
    private var finished = false
    internal var remoteSignView: RemoteSignView? = null
    internal var roomId = 0
    internal var trtcMeeting: TRTCMeeting? = null
    private lateinit var mainHandler: Handler
    private var isBroadcast = true //是否提供连续播报
    private var appntAge = 0 //投保人年龄
    private var preRecordHintView: PreRecordHintView? = null
    private var projectionManager: MediaProjectionManager? = null
    private var warningDialog: BaseSelectDialog? = null
    private var pageFrom = "default"
    private var currentTask: AITask? = null
    private var messageType: String? = null
    private var messageBody: Any? = null
    private var currentCheckType = 0
    private val REQUEST_CODE: Int

    /**
     * 显示退出会议确认框
     */
    private fun showWarningDialog() {
        // Once exit() has set finished, the dialog is never shown again.
        if (finished) return
        // The dialog is built once and reused; a second call while it is showing does nothing.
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
        // The dialog can only be closed with its buttons, not by back or an outside tap.
        warningDialog?.setCancelable(false)
        warningDialog?.setCanceledOnTouchOutside(false)
        warningDialog?.show()
    }

    /**
     * 跳过当前步骤
     */
    private fun skipStep() {
        // With check type 2 and a running task, only the task is stopped; no failed result is
        // recorded and the steps are not ended here.
        if (currentCheckType == 2 && currentTask != null) {
            stopTask()
        } else {
            // Requires startFirstStep to have run: currentStep stays -1 until then, and indexing
            // with -1 throws.
            val item = stepItems[currentStep]
            // The document fields are filled only when the step has docShow; otherwise all three
            // stay null.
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
        presenter.submitMessage(MessageManager.instance.createMessageRequest(messageBody, messageType, to), showLoading)
    }

    /**
     * createScreenCaptureIntent exists only from API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private fun startRecording() {
        hideLoading()
        findViewById<LinearLayout>(R.id.ll_pre_record_tpsl).showVisibility(false)
        findViewById<TextView>(R.id.tv_step_num_tpsl).showVisibility()
        projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = projectionManager?.createScreenCaptureIntent()
        // The non-null assertion holds because projectionManager was assigned just above. The
        // capture result comes back through onActivityResult under REQUEST_CODE.
        startActivityForResult(captureIntent!!, REQUEST_CODE)
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun stopRecording() {
        MeetingRecordManager.instance.stopRecording()
        // The recorded time is captured as the video length before stopRequest runs.
        videoLength = recordedTime
        stopRequest()
    }

    /**
     * 初始化提示页
     */
    private fun initTipPage() {
        preRecordHintView = PreRecordHintView(this, null, null) { show -> showNextStep(show) }
        // -1 is MATCH_PARENT in both directions. The hint view is added last, so it covers the
        // page until bringTop2Front lifts the top bar and step number above it.
        findViewById<RelativeLayout>(R.id.rl_root_tpsl).addView(preRecordHintView, ViewGroup.LayoutParams(-1, -1))
        bringTop2Front()
    }

    /**
     * 初始化页面
     */
    private fun initFirstPage() {
        findViewById<LinearLayout>(R.id.ll_pre_record_tpsl).visibility = View.VISIBLE
        if (isBroadcast) {
            val llSpeeds = arrayListOf(
                findViewById<RelativeLayout>(R.id.ll_high_speed_tpsl),
                findViewById<RelativeLayout>(R.id.ll_medium_speed_tpsl),
                findViewById<LinearLayout>(R.id.ll_speech_self_tpsl)
            )
            // Ages above 60 default to medium speed, so an age of exactly 60 still gets high
            // speed. The "default" label follows the preselected option.
            if (appntAge > 60) {
                speechSpeed = 2
                llSpeeds[1].isSelected = true
                findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility = View.VISIBLE
            } else {
                speechSpeed = 1
                llSpeeds[0].isSelected = true
                findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility = View.VISIBLE
                findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility = View.INVISIBLE
            }
            for (speedView in llSpeeds) {
                speedView.setOnClickListener(InitFirstPageClickListener(speedView, this, llSpeeds))
            }
        } else {
            findViewById<View>(R.id.ll_speech_select_tpsl).visibility = View.INVISIBLE
        }
        // The identity check is posted 5000 ms after this page opens, whether or not broadcast is
        // offered. mainHandler must already be set.
        mainHandler.postDelayed(verifyIdentityCheckRunnable, 5000)
    }

    /**
     * @param show 是否显示顶部栏和步骤序号
     */
    private fun bringTop2Front(show: Boolean = true) {
        findViewById<LinearLayout>(R.id.ll_top_tpsl).bringToFrontWithVisibility(show)
        findViewById<TextView>(R.id.tv_step_num_tpsl).bringToFrontWithVisibility(show)
    }

    /**
     * This is built with the activity, so it already exists when initFirstPage posts it.
     */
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
        // The background must be an AnimationDrawable, or the cast throws.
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
        // Both chronometers share one base so they always show the same elapsed time.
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
        // startSteps reads currentStep, so it is reset first.
        currentStep = 0
        startSteps()
    }

    /**
     * 退出逻辑
     */
    private fun exit() {
        trtcMeeting?.destroyMeeting(roomId, null)
        val dir = File(dirPath)
        try {
            if (dir.exists() && dir.isDirectory) {
                val files = dir.listFiles()
                val videoFiles: MutableCollection<File> = ArrayList()
                // listFiles returns null when the directory cannot be read; the assertion then
                // throws and the catch below absorbs it.
                for (i in files!!.indices) {
                    val name = files[i].name
                    // This matches ".mp4" anywhere in the name, not only as the extension.
                    if (name.contains(".mp4")) {
                        videoFiles.add(files[i])
                    }
                }
                for (videoFile in videoFiles) {
                    // A failed delete is reported for that file, and the other files are still
                    // tried.
                    if (!FileUtils.delete(videoFile.absolutePath)) showMessage("删除视频失败")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This is set even when the file cleanup failed, so the exit dialog cannot reappear.
        finished = true
        remoteSignView?.cancelAll()
        preRecordHintView?.onDestroy()
        // For "upload", MainTabActivity is started with CLEAR_TOP instead of calling finish(). If
        // it is already in the task, the activities above it, this one included, are closed.
        if (pageFrom == "upload") {
            val intent = Intent(this, MainTabActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else finish()
    }
}
