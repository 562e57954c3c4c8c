package com.evletix.life.tpsl_sdk.record

import android.content.Intent
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.record.ui.PreRecordHintView
import com.evletix.life.tpsl_sdk.record.ui.ReverseRelativeLayout
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.iflytek.cloud.SynthesizerListener
import java.io.File

class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(), IRecordView,
    IMediaData, LifecycleOwner, AITask.CallBack, ElectronicSignView.OnElectronicSignListener, SynthesizerListener {
    private var appntAge = 0
    private lateinit var dirPath: String
    private var electronicSignOn = false
    var electronicSignView: ElectronicSignView? = null
    private var finished = false
    private var preRecordHintView: PreRecordHintView? = null
    private var showLocation = false
    private var showTime = false
    private var textureViewMargin = 0
    private var warningDialog: BaseSelectDialog? = null
    var speechSpeed = "85"
    private var isBroadcast = true
    private var pageFrom = "detail"
    private var electronicSign = true

    // 用于根据视频比例自动调整预览界面大小
    private fun initTextureView(previewWidth: Int, previewHeight: Int) {
        val screenHeight = resources.displayMetrics.heightPixels
        val screenWidth = resources.displayMetrics.widthPixels
        // The preview always fills the screen height, and its width follows the video ratio,
        // capped at the screen width. For example, a 1280x720 preview on a 2340x1080 screen gives
        // a ratio of about 1.78, a width of 1920, and a margin of (2340 - 1920) / 2 = 210.
        val ratio = previewWidth * 1.0 / previewHeight
        val params = findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).layoutParams as RelativeLayout.LayoutParams
        params.height = screenHeight
        val width = (screenHeight * ratio).toInt()
        params.width = if (width > screenWidth) screenWidth else width
        findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).layoutParams = params
        // When the width is capped, there are no side bars, so the overlays keep their layout
        // margins and textureViewMargin stays at its last value.
        if (params.width == screenWidth) {
            return
        }
        // Half of the unused screen width. Adding it to the margins keeps the close, camera,
        // next-step, location and time controls on top of the preview instead of in the empty
        // bars.
        textureViewMargin = (resources.displayMetrics.widthPixels - findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).layoutParams.width) / 2
        val p1 = findViewById<ImageView>(R.id.iv_close_tpsl).layoutParams as LinearLayout.LayoutParams
        p1.leftMargin = textureViewMargin
        findViewById<ImageView>(R.id.iv_close_tpsl).layoutParams = p1
        val p2 = findViewById<ImageView>(R.id.iv_reverse_camera_tpsl).layoutParams as RelativeLayout.LayoutParams
        p2.rightMargin = textureViewMargin + DisplayUtils.dip2px(this, 20f)
        findViewById<ImageView>(R.id.iv_reverse_camera_tpsl).layoutParams = p2
        val p3 = findViewById<TextView>(R.id.tv_next_step_tpsl).layoutParams as RelativeLayout.LayoutParams
        p3.rightMargin = textureViewMargin + DisplayUtils.dip2px(this, 20f)
        findViewById<TextView>(R.id.tv_next_step_tpsl).layoutParams = p3
        // showLocation and showTime must already be set before this runs, or the hidden overlays
        // will not be shifted.
        if (showLocation) {
            val p4 = findViewById<LinearLayout>(R.id.ll_location_tpsl).layoutParams as RelativeLayout.LayoutParams
            p4.leftMargin = textureViewMargin + DisplayUtils.dip2px(this, 16f)
            findViewById<LinearLayout>(R.id.ll_location_tpsl).layoutParams = p4
        }
        if (showTime) {
            val p5 = findViewById<TextView>(R.id.tv_local_time_tpsl).layoutParams as RelativeLayout.LayoutParams
            p5.leftMargin = textureViewMargin + DisplayUtils.dip2px(this, 16f)
            findViewById<TextView>(R.id.tv_local_time_tpsl).layoutParams = p5
        }
    }

    private fun showWarningDialog() {
        // Once exit() has run, the dialog is never shown again.
        if (finished) return
        if (warningDialog?.isShowing == true) return
        // The dialog is built only once and then reused. Its listeners can use !! because they
        // only fire after the dialog has been assigned.
        if (warningDialog == null) {
            warningDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("退出将不保存已录内容，是否退出录制?")
                .setOnConfirmListener {
                    warningDialog!!.dismiss()
                    exit()
                }
                .setOnCancelListener {
                    warningDialog!!.dismiss()
                }
                .build()
        }
        warningDialog?.setCancelable(false)
        warningDialog?.setCanceledOnTouchOutside(false)
        warningDialog?.show()
    }

    private fun exit() {
        val dir = File(dirPath)
        // 删除已录制的视频文件
        try {
            if (dir.exists() && dir.isDirectory) {
                val fileList = dir.listFiles()
                val videoList = ArrayList<File>()
                for (file in fileList) {
                    // Any file whose name contains ".mp4" anywhere is deleted, not only names that
                    // end with it.
                    if (file.name.contains(".mp4")) videoList.add(file)
                }
                for (video in videoList) {
                    // A failed delete shows a message, but the loop goes on and the exit still
                    // completes.
                    if (!FileUtils.delete(video.absolutePath)) showMessage("删除视频失败")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This is set before teardown so that a later back press cannot reopen the warning dialog.
        finished = true
        stopTask()
        electronicSignView?.cancelAll()
        preRecordHintView?.onDestroy()
        // When opened from the upload page, this returns to an existing MainTabActivity and clears
        // the activities above it. From any other page, it only closes this screen.
        if (pageFrom == "upload") {
            val intent = Intent(this, MainTabActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            finish()
        }
    }

    fun initFirstPage() {
        findViewById<LinearLayout>(R.id.ll_pre_record_tpsl).visibility = View.VISIBLE
        if (TextUtils.equals(Configs.loginMode, "BANK")) {
            findViewById<ImageView>(R.id.iv_reverse_camera_tpsl).showVisibility()
            val reverseCameraHint = findViewById<View>(R.id.ll_reverse_camera_hint_tpsl)
            reverseCameraHint.findViewById<TextView>(R.id.tv_hint_text_tpsl).text =
                Html.fromHtml("录制中<font color='#FF4100'>不可切换</font><font color='#333333'>前后摄像头</font>")
            reverseCameraHint.showVisibility()
        }
        findViewById<LinearLayout>(R.id.ll_electronic_sign_select_tpsl).showVisibility(electronicSignOn)
        // The electronic signature is selected by default, which matches the initial
        // electronicSign = true.
        signSelect(true)
        // Tapping the option that is already selected does nothing.
        findViewById<LinearLayout>(R.id.ll_paper_sign_tpsl).setOnClickListener { if (!findViewById<ImageView>(R.id.iv_paper_sign_tpsl).isSelected) {
            signSelect(false)
            electronicSign = false
        } }
        findViewById<LinearLayout>(R.id.ll_electronic_sign_tpsl).setOnClickListener { if (!findViewById<ImageView>(R.id.iv_electronic_sign_tpsl).isSelected) {
            signSelect(true)
            electronicSign = true
        } }

        // 初始化语音选择
        if (isBroadcast) {
            // 初始化语速
            val dataList = arrayListOf<ViewGroup>(
                findViewById<RelativeLayout>(R.id.ll_high_speed_tpsl),
                findViewById<RelativeLayout>(R.id.ll_medium_speed_tpsl),
                findViewById<LinearLayout>(R.id.ll_speech_self_tpsl)
            )
            // 年龄大于60 默认 中速
            if (appntAge > 60) {
                // Applicants older than 60 default to the medium speed "70". An age of exactly 60
                // still gets "85".
                speechSpeed = "70"
                findViewById<RelativeLayout>(R.id.ll_medium_speed_tpsl).isSelected = true
                findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility = View.VISIBLE
            } else {
                speechSpeed = "85"
                findViewById<RelativeLayout>(R.id.ll_high_speed_tpsl).isSelected = true
                findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility = View.VISIBLE
                findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility = View.INVISIBLE
            }
            // 初始化点击事件
            for (viewItem in dataList) {
                viewItem.setOnClickListener {
                    // 设置语速
                    val speed = when (viewItem.id) {
                        // These values must match the defaults set above. The self-chosen option
                        // uses "50" and has no default label.
                        R.id.ll_high_speed_tpsl -> "85"
                        R.id.ll_medium_speed_tpsl -> "70"
                        else -> "50"
                    }
                    // 设置选中
                    for (view in dataList) {
                        // Reference equality keeps exactly one speed option selected.
                        view.isSelected = (view === viewItem)
                    }
                    // 设置显示
                    findViewById<TextView>(R.id.ll_high_speed_default_tpsl).visibility =
                        if (viewItem.id == R.id.ll_high_speed_tpsl) View.VISIBLE else View.INVISIBLE
                    findViewById<TextView>(R.id.ll_medium_speed_default_tpsl).visibility =
                        if (viewItem.id == R.id.ll_medium_speed_tpsl) View.VISIBLE else View.INVISIBLE
                    speechSpeed = speed
                }
            }
        } else findViewById<View>(R.id.ll_speech_select_tpsl).visibility = View.INVISIBLE // 隐藏语音选择
    }

    // 初始化定位和时间
    private fun initLocation() {
        findViewById<TextView>(R.id.tv_local_time_tpsl).showVisibility(showTime)
        findViewById<LinearLayout>(R.id.ll_location_tpsl).showVisibility(showLocation)
        findViewById<ReverseRelativeLayout>(R.id.rl_textureview_tpsl).setAllReverse(isFrontCamera())
    }

    // 选择签名
    private fun signSelect(isSelect: Boolean) {
        // true selects the electronic signature and false selects the paper one. Both the row and
        // its icon are updated, so they stay in sync.
        findViewById<LinearLayout>(R.id.ll_paper_sign_tpsl).isSelected = !isSelect
        findViewById<ImageView>(R.id.iv_paper_sign_tpsl).isSelected = !isSelect
        findViewById<LinearLayout>(R.id.ll_electronic_sign_tpsl).isSelected = isSelect
        findViewById<ImageView>(R.id.iv_electronic_sign_tpsl).isSelected = isSelect
    }

}
