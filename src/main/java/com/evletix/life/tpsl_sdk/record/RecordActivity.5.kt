package com.evletix.life.tpsl_sdk.record

import android.animation.ValueAnimator
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.extensions.bringToFrontWithVisibility
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.record.ui.PreviewResultView
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.iflytek.cloud.SynthesizerListener

class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(), IRecordView, IMediaData, LifecycleOwner, AITask.CallBack, ElectronicSignView.OnElectronicSignListener, SynthesizerListener {

    /** 当前录制的步骤项 */
    private lateinit var stepItems: ArrayList<StepItem>
    /**
     * -1 means no step has started yet.
     */
    private var currentStep = -1
    private val results = ArrayList<StepIndex>()
    private var finished = false
    private var isBroadcast = true
    private var isSelfSpeech = false // 是否自读模式

    private var electronicSign = true // 是否启用电子签名
    private var electronicSignOn = false // 是否在电子签名中，启用电子签名后起作用

    private var stopRecordDialog: BaseSelectDialog? = null
    private var getGeoInfoFailDialog: BaseSelectDialog? = null

    private fun smoothScroll(open: Boolean) {
        val speechLayout = findViewById<RelativeLayout>(R.id.rl_speech_tpsl)
        val params = speechLayout.layoutParams as RelativeLayout.LayoutParams
        val rmOld = params.rightMargin
        // Closing slides the panel off the right edge with a right margin of -205dp. Starting from
        // the current margin lets a toggle during a running animation continue from where the
        // panel is.
        val anima = if (!open) ValueAnimator.ofInt(rmOld, DisplayUtils.dip2px(this, -205f))
        else ValueAnimator.ofInt(rmOld, 0)
        anima.repeatCount = 0
        anima.duration = 200
        anima.addUpdateListener {
            params.rightMargin = it.animatedValue as Int
            // Assigning layoutParams again requests a relayout; changing the margin field alone
            // would not move the view.
            findViewById<RelativeLayout>(R.id.rl_speech_tpsl).layoutParams = params
        }
        anima.start()
        findViewById<ImageView>(R.id.iv_arrow_speech_tpsl)
            .setImageResource(
                if (!open) R.drawable.icon_arrow_out_tpsl
                else R.drawable.icon_arrow_in_tpsl
            )
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showPreviewResult() {
        findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.GONE
        val resultView = PreviewResultView(this)
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).bringToFront()
        // Clears any earlier result view so repeated calls do not stack them.
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).removeAllViews()
        findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).addView(resultView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.FILL_PARENT
        ))
        if (results.isEmpty()) {
            resultView.setEmptyResult()
        } else {
            val previewResults = ArrayList<PreviewResult>()
            results.forEach { stepIndex -> // 没有结果的步骤补一条默认结果，每个步骤取第一条结果展示。
                if (stepIndex.stepList.size == 0) {
                    stepItems.find { item -> item.stepID == stepIndex.stepID }?.let {
                        // A step with no result gets a default "其它" entry; the three signing
                        // fields are filled only when the step has docShow and electronic signing
                        // is active, otherwise they are null.
                        stepIndex.stepList.add(PreviewResult(it.stepID, it.stepName, 0, 0, true, false, "其它", if (it.docShow != null && isElectronicSignAvailable()) false else null, if (it.docShow != null && isElectronicSignAvailable()) it.docShow?.needSign else null, if (it.docShow != null && isElectronicSignAvailable()) "其它" else null))
                    }
                }
                // Only the first result of each step is shown in the preview.
                previewResults.add(stepIndex.stepList[0])

            }
            resultView.setResult(previewResults)
        }
        resultView.setOnConfirmListener { selectedResults ->
            if (selectedResults.isNotEmpty()) { // 最终的调查项内容。
                // Rebuilds the step list from originSteps, keeping their original order and only
                // the steps whose IDs were selected; currentStep restarts at 0 so startSteps runs
                // from the first kept step.
                stepItems = ArrayList(originSteps.filter { item -> selectedResults.any { result -> item.stepID == result.stepID } })
                currentStep = 0
                findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.VISIBLE
                startSteps()
            } else showStopRecordDialog()
            findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.GONE
        }
    }

    private fun showGeoInfoFailDialog() {
        // Nothing is prompted once recording has finished.
        if (finished) return
        if (getGeoInfoFailDialog?.isShowing == true) return
        if (getGeoInfoFailDialog == null)
            getGeoInfoFailDialog = BaseSelectDialog.Builder()
                .setContext(this).setMessage("无位置信息，请再次尝试或者更换地点").setConfirmText("再次尝试").setCancelText("关闭")
                .setOnConfirmListener {
                    getGeoInfoFailDialog?.dismiss()
                    handleLocation()
                }
                .setOnCancelListener { getGeoInfoFailDialog?.dismiss() }.build()
        getGeoInfoFailDialog?.setCancelable(false)
        getGeoInfoFailDialog?.setCanceledOnTouchOutside(false)
        getGeoInfoFailDialog?.show()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showStopRecordDialog() {
        if (finished) return
        if (stopRecordDialog?.isShowing == true) return
        // Built once and reused; the listeners read the field, so they act on this same instance.
        if (stopRecordDialog == null)
            stopRecordDialog = BaseSelectDialog.Builder().setContext(this).setMessage("我已确认录制过程符合标准，是否结束录制？").setOnConfirmListener {
                stopRecordDialog!!.dismiss()
                stopRecording()
            }.setOnCancelListener {
                stopRecordDialog!!.dismiss()
                // Cancelling in self-read mode without signing shows the next-step button again;
                // otherwise it returns to the preview result list.
                if (isSelfRead() && !isElectronicSignAvailable()) showNextStep(true)
                else {
                    findViewById<RelativeLayout>(R.id.rl_speech_tpsl).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.ll_preview_result_tpsl).visibility = View.VISIBLE
                }
            }
                .build()
        // Not cancelable, so only the two buttons can close it.
        stopRecordDialog?.setCancelable(false)
        stopRecordDialog?.setCanceledOnTouchOutside(false)
        stopRecordDialog?.show()
    }

    internal fun showNextStep(show: Boolean) {
        bringToFrontWithVisibility(findViewById<TextView>(R.id.tv_next_step_tpsl), show)
    }

    internal fun showElectronicNextStep(show: Boolean, onClick: View.OnClickListener? = null) {
        bringToFrontWithVisibility(findViewById<TextView>(R.id.tv_electronic_next_step_tpsl), show)
        bringToFrontWithVisibility(findViewById<View>(R.id.ll_electronic_next_step_hint_tpsl), show)
        findViewById<TextView>(R.id.tv_electronic_next_step_tpsl).apply {
            onClick?.let {
                setOnClickListener(
                    onClick
                )
            }
        }
    }

    private fun bringTop2Front(isShow: Boolean = true) {
        bringToFrontWithVisibility(findViewById<LinearLayout>(R.id.ll_top_tpsl), isShow)
        bringToFrontWithVisibility(findViewById<TextView>(R.id.tv_step_num_tpsl), isShow)
    }

    /**
     * Self-read means either broadcasting is off or self-speech mode is on.
     */
    private fun isSelfRead() = !isBroadcast || isSelfSpeech

    /**
     * Both the enable flag and the in-signing flag must be true.
     */
    private fun isElectronicSignAvailable() = electronicSignOn && electronicSign

}
