/*
 * Records a short timed video and returns its file path to the caller. On opening, the screen
 * starts a camera preview through the shared recorder instance and shows the agent name and phone
 * taken from the intent extras. Tapping the status icon starts recording into a new timestamped
 * mp4 and starts a 3-second countdown; when the countdown ends, the activity sets RESULT_OK with
 * the extra record_file_path. Tapping again stops the recording early and sets no result. Start
 * failures and recorder errors show a message and finish the screen after one second; mainHandler
 * and countDownRunnable are shared so that every stop path can cancel pending ticks.
 */
package com.evletix.life.tpsl_sdk.faceverify.record

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.faceverify.record.camera.FaceVerifyRecordManager
import com.evletix.life.tpsl_sdk.faceverify.record.contract.FaceVerifyRecordPresenter
import com.evletix.life.tpsl_sdk.faceverify.record.contract.IFaceVerifyRecordPresenter
import com.evletix.life.tpsl_sdk.faceverify.record.contract.IFaceVerifyRecordView
import com.evletix.life.tpsl_sdk.faceverify.ui.FaceVerifyMaskView

import java.io.File

class FaceVerifyRecordActivity: BaseMVPActivity<IFaceVerifyRecordView, IFaceVerifyRecordPresenter>(), IFaceVerifyRecordView {

    // 录制状态 true-开始 false-停止
    private var recordStart: Boolean = false
    private var agentName: String? = null
    private var agentPhone: String? = null
    /**
     * Shared recorder instance used for both preview and recording; onDestroy closes it.
     */
    private val mediaRecorder = FaceVerifyRecordManager.instance
    /**
     * Seconds shown on screen; startRecord resets it to 3 each time.
     */
    private var countDown: Int = 3
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Kept in a field so that stopRecord, the error callbacks and onDestroy can remove pending
     * ticks.
     */
    var countDownRunnable: Runnable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_face_verify_record_activity_tpsl)
        // Either extra may be missing; if both are empty, the holder label is hidden.
        agentName = intent.getStringExtra("agent_name")
        agentPhone = intent.getStringExtra("agent_phone")
        initWidget()
    }

    override fun createPresenter(): IFaceVerifyRecordPresenter {
        return FaceVerifyRecordPresenter(this)
    }
    
    private fun initWidget() {
        val textureView = findViewById<TextureView>(R.id.tv_record_tpsl)
        // A preview failure only shows a message, and the screen stays open.
        mediaRecorder.startPreview(textureView) { succ ->
            if (!succ) {
                showMessage("摄像头打开失败")
            }
        }
        findViewById<ImageView>(R.id.iv_record_status_tpsl).setOnClickListener {
            // Each tap flips the state; the icon, the tip and the recorder follow the new value.
            recordStart = !recordStart;
            if (recordStart) {
                findViewById<ImageView>(R.id.iv_record_status_tpsl).setImageResource(R.drawable.icon_stop_record_tpsl)
                findViewById<TextView>(R.id.tv_tips_tpsl).visibility = View.INVISIBLE
                startRecord(createOutputVideoFile())
            } else {
                findViewById<ImageView>(R.id.iv_record_status_tpsl).setImageResource(R.drawable.icon_start_record_tpsl)
                findViewById<TextView>(R.id.tv_tips_tpsl).visibility = View.VISIBLE
                stopRecord()
            }
        }
        findViewById<TextView>(R.id.tv_cancel_tpsl).setOnClickListener {
            onBackPressed()
        }

        // Builds the label: name only gives prefix + name; phone only gives prefix, then a
        // newline, then the phone, because the prefix already makes the buffer non-empty.
        val sb = StringBuffer()
        if (!TextUtils.isEmpty(agentName) || !TextUtils.isEmpty(agentPhone)) {
            sb.append("销售人员：")
        }
        if (!TextUtils.isEmpty(agentName)) {
            sb.append(agentName)
        }
        if (!TextUtils.isEmpty(agentPhone)) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append(agentPhone)
        }

        val holderInfo = sb.toString()
        // Empty only when both name and phone are empty.
        if (TextUtils.isEmpty(holderInfo)) {
            findViewById<TextView>(R.id.tv_holder_tpsl).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_holder_tpsl).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tv_holder_tpsl).text = holderInfo

        // After 300 ms, sets the height of both the tips view and the mask view to the mask's oval
        // height.
        findViewById<RelativeLayout>(R.id.tips_view).postDelayed({
            val layoutParams = findViewById<RelativeLayout>(R.id.tips_view).layoutParams
            layoutParams.height = findViewById<FaceVerifyMaskView>(R.id.mask_view).getOvalHeight()
            findViewById<RelativeLayout>(R.id.tips_view).layoutParams = layoutParams

            val mlp = findViewById<FaceVerifyMaskView>(R.id.mask_view).layoutParams
            mlp.height = findViewById<FaceVerifyMaskView>(R.id.mask_view).getOvalHeight()
            findViewById<FaceVerifyMaskView>(R.id.mask_view).layoutParams = mlp
        }, 300)
    }

    private fun createOutputVideoFile(): String {
        // Writes under the faceVerify folder of the app's external files directory, with the file
        // named <current millis>.mp4.
        var localVideoPath = this.getExternalFilesDir("")?.path + "/faceVerify"
        val fileDir = File(localVideoPath)
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        localVideoPath = "$localVideoPath/${System.currentTimeMillis()}.mp4"
        val file = File(localVideoPath)
        if (!file.exists()) {
            // The empty file is created here, before its path is handed to the recorder.
            file.createNewFile()
        }
        return localVideoPath;
    }

    private fun startRecord(filePath: String) {
        findViewById<TextView>(R.id.tv_count_down_tpsl).showVisibility()
        // Reset so that every new recording counts 3, 2, 1 again.
        countDown = 3
        findViewById<TextView>(R.id.tv_count_down_tpsl).text = "3"
        // The first callback reports whether recording started, and the second reports recorder
        // errors; both cancel the countdown and finish after 1 s without setting a result.
        mediaRecorder.startRecord(filePath, { isRecording ->
            Log.d("face_verify", "startRecorder: $isRecording")
            if (!isRecording) {
                showMessage("开始录制失败，请重新录制")
                mainHandler.removeCallbacks(countDownRunnable)
                mainHandler.postDelayed({
                    finish()
                }, 1000)
            }
        }, { what, extra ->
            Log.d("face_verify", "onError: what = $what, extra = $extra")
            showMessage("开始录制失败，请重新录制，what = $what, extra = $extra")
            mainHandler.removeCallbacks(countDownRunnable)
            mainHandler.postDelayed({
                finish()
            }, 1000)
        })
        // Trace: 3 is shown at start, 2 after 1 s, 1 after 2 s, and after 3 s countDown == 1 so
        // finishRecord runs.
        countDownRunnable = object : Runnable {
            override fun run() {
                if (countDown == 1) {
                    finishRecord(filePath)
                } else {
                    countDown -= 1
                    findViewById<TextView>(R.id.tv_count_down_tpsl).text = countDown.toString()

                    // Reposts itself each second until finishRecord; stopRecord removes it.
                    mainHandler.postDelayed(this, 1000)
                }
            }

        }
        mainHandler.postDelayed(countDownRunnable, 1000)
    }

    /**
     * Shared by the manual stop tap and by finishRecord; it also hides the countdown.
     */
    private fun stopRecord() {
        mediaRecorder.stopRecord()
        mainHandler.removeCallbacks(countDownRunnable)
        findViewById<TextView>(R.id.tv_count_down_tpsl).showVisibility(false)
    }

    /**
     * The only path that returns a result to the caller: RESULT_OK with the recorded file path.
     */
    private fun finishRecord(filePath: String) {
        stopRecord()
        var intent = Intent()
        intent.putExtra("record_file_path", filePath)
        setResult(Activity.RESULT_OK, intent)
        finish();
    }

    override fun onDestroy() {
        mediaRecorder.close()
        // Drops every pending tick and delayed finish so that none of them runs after destruction.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun setStatusBarColor(): Int {
        return Color.TRANSPARENT
    }

}
