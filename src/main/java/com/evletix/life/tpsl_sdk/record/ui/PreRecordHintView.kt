/*
 * Runs pre-recording device checks for battery, storage, network, earphone and volume, plus a
 * remote verification poll when a QR code is given, and shows a pass or fail icon for each check.
 * Each check stores its result in its own flag, and notifyCheckResult combines all six flags into
 * one value for the listener given to the constructor. The host calls the public reCheck and
 * headset-change methods to re-run single checks, and each of these notifies the listener again.
 * The host must call onDestroy to drop pending callbacks and cancel the coroutine job.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.extensions.showToast
import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.QRCode
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.SystemUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

import kotlinx.coroutines.Job

class PreRecordHintView : RelativeLayout {
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Both constructors assign this before init() runs, so the delayed notify posted in init can
     * use it.
     */
    private lateinit var onCheckFinishListener: (ready: Boolean) -> Unit

    private var job: Job? = null
    private var verifyHandler : Handler? = null

    private var qrCode : QRCode? = null

    private lateinit var service: RecordService

    private var batteryCheckSucc: Boolean = false

    private var volumeCheckSucc: Boolean = false

    private var storageCheckSucc: Boolean = false

    private var earphoneCheckSucc: Boolean = false

    private var networkCheckSucc: Boolean = false

    /**
     * Stays false until the verification poll succeeds, unless there is no QR code.
     */
    private var verifyCheckSucc: Boolean = false

    private var sessionId: String? = null

    constructor(context: Context, qrCode: QRCode? = null, sessionId: String? = null, listener: (ready: Boolean) -> Unit) : super(context) {
        this.onCheckFinishListener = listener
        this.qrCode = qrCode
        this.sessionId = sessionId
        // Must run after the fields are assigned, because handleVerify reads qrCode and sessionId.
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet, qrCode: QRCode?= null, sessionId: String? = null, listener: (ready: Boolean) -> Unit) : super(context, attributeSet) {
        this.onCheckFinishListener = listener
        this.qrCode = qrCode
        this.sessionId = sessionId
        init()
    }

    @SuppressLint("SetTextI18n")
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_prerecord_hint_tpsl, this, true)
        setBackgroundColor(resources.getColor(R.color.default_camera_background_tpsl))
        checkBattery()
        checkStorage()
        checkNetwork()
        checkEarPhoneConnect()
        checkVolume()
        handleVerify()

        // Posted 300 ms after the synchronous checks, so the first result reaches the listener
        // after construction returns. onDestroy removes it if it has not run yet.
        mainHandler?.postDelayed(object : Runnable {
            override fun run() {
                notifyCheckResult()
            }
        }, 300)
    }

    private fun handleVerify() {
        // Without a QR code, verification counts as passed and service, job and verifyHandler are
        // never set up. This is why onDestroy uses safe calls on job and verifyHandler.
        if (qrCode  == null) {
            verifyCheckSucc = true
            return
        }
        service = ServiceManager.instance.createService(RecordService::class.java)
        job = Job()
        verifyHandler = Handler(Looper.getMainLooper())
        val llQrcode = findViewById<LinearLayout>(R.id.ll_qr_code_tpsl)
        llQrcode.showVisibility()

        val ivQrcode = findViewById<ImageView>(R.id.iv_qrcode_tpsl)

        ivQrcode.showVisibility()
        // The QR image is 150 dp square, converted to pixels for this screen.
        ivQrcode.setImageBitmap(
            BitmapUtils.generateQRImage(
                qrCode!!.qrcodeContent, DisplayUtils.dip2px(
                    ivQrcode.context, 150f), DisplayUtils.dip2px(ivQrcode.context, 150f))
        )

        startVerifyCheck()
    }

    private fun startVerifyCheck() {
        // With no sessionId no poll is scheduled, so verifyCheckSucc stays false and the combined
        // result can never become true.
        if (sessionId == null) {
            showToast(context, "sessionId为空")
            return
        }
        // The first poll starts 10 s after this call.
        verifyHandler?.postDelayed(object : Runnable {
            override fun run() {
                launchUI(job) {
                    try {
                        // The request runs in withContextCommonPool, and blockingFirst waits there
                        // for the first emission. The views are then updated in the launchUI
                        // block.
                        val response = withContextCommonPool {
                            service.verifyCheck(sessionId!!).blockingFirst()
                        }
                        // The agent check and the appnt-insured check must both pass. Any other
                        // response, or a thrown error, leaves the flag false and polling
                        // continues.
                        if (response.isSuccess && response.data != null &&
                            response.data.agentVerifySucc() &&
                            response.data.appntInsuredVerifySucc()) {
                            verifyCheckSucc = true
                            // Clearing the queue removes the runnable's pending repost, which is
                            // what stops the loop.
                            verifyHandler?.removeCallbacksAndMessages(null)
                            val llVerifySuccess = findViewById<LinearLayout>(R.id.ll_verify_success_tpsl)
                            llVerifySuccess.showVisibility()
                            notifyCheckResult()
                            return@launchUI
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                /**
                 * 每2s轮询一次
                 */
                verifyHandler?.postDelayed(this, 2000)
            }
        }, 10000)
    }

    private fun checkBattery() {
        // Example: a level of 19 fails and 20 passes.
        batteryCheckSucc = SystemUtils.getBatteryLeft(context) >= 20
        findViewById<ImageView>(R.id.iv_battery_check_tpsl).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_battery_check_tpsl).setImageResource(if (batteryCheckSucc) R.drawable.icon_pre_record_check_succ_tpsl else R.drawable.icon_pre_record_check_fail_tpsl)
    }

    private fun checkStorage() {
        // Passes at 1 GB or more of free storage.
        storageCheckSucc =  SystemUtils.getStorageLeftInGB(context) >= 1
        findViewById<ImageView>(R.id.iv_storage_check_tpsl).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_storage_check_tpsl).setImageResource(if (storageCheckSucc) R.drawable.icon_pre_record_check_succ_tpsl else R.drawable.icon_pre_record_check_fail_tpsl)
    }

    private fun checkVolume() {
        val max = SystemUtils.getMaxVolume(context, AudioManager.STREAM_MUSIC)
        val current = SystemUtils.getCurrentVolume(context, AudioManager.STREAM_MUSIC)
        // A max of zero or less counts as passing, which avoids dividing by zero. Example: current
        // 9 of max 15 gives 0.6 and passes, while 8 of 15 gives about 0.53 and fails.
        volumeCheckSucc = if (max <= 0 ) true else (current * 1f / max) >= 0.6f
        findViewById<ImageView>(R.id.iv_volume_check_tpsl).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_volume_check_tpsl).setImageResource(if (volumeCheckSucc) R.drawable.icon_pre_record_check_succ_tpsl else R.drawable.icon_pre_record_check_fail_tpsl)
    }

    private fun checkEarPhoneConnect() {
        // The check passes only when no earphone is connected.
        earphoneCheckSucc = !SystemUtils.isEarPhoneConnect(context)
        updateEarPhoneConnectUI()
    }

    private fun updateEarPhoneConnectUI() {
        findViewById<ImageView>(R.id.iv_earphone_check_tpsl).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_earphone_check_tpsl).setImageResource(if (earphoneCheckSucc) R.drawable.icon_pre_record_check_succ_tpsl else R.drawable.icon_pre_record_check_fail_tpsl)
    }

    private fun checkNetwork() {
        networkCheckSucc = SystemUtils.isNetworkAvailable(context)
        findViewById<ImageView>(R.id.iv_network_check_tpsl).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_network_check_tpsl).setImageResource(if (networkCheckSucc) R.drawable.icon_pre_record_check_succ_tpsl else R.drawable.icon_pre_record_check_fail_tpsl)
    }

    fun reCheckBattery() {
        checkBattery()
        notifyCheckResult()
    }

    fun reCheckVolume() {
        checkVolume()
        notifyCheckResult()
    }


    fun wiredHeadsetConnectChange(conencted: Boolean) {
        //两者都没有连接的时候，才算没有连接
        earphoneCheckSucc = !conencted && !SystemUtils.isBluetoothHeadsetConnect()
        updateEarPhoneConnectUI()
        notifyCheckResult()
    }

    fun bluetoothHeadsetConnectChange(conencted: Boolean) {
        //两者都没有连接的时候，才算没有连接
        earphoneCheckSucc = !conencted && !SystemUtils.isWiredHeadsetConnect(context)
        updateEarPhoneConnectUI()
        notifyCheckResult()
    }

    fun reCheckNetwork() {
        checkNetwork()
        notifyCheckResult()
    }


    fun notifyCheckResult() {
        // The listener can fire many times: once from the delayed post in init, after each recheck
        // or headset change, and when verification succeeds.
        onCheckFinishListener.invoke(batteryCheckSucc && storageCheckSucc && volumeCheckSucc && earphoneCheckSucc && networkCheckSucc && verifyCheckSucc)
    }

    fun onDestroy() {
        // Cancelling the job stops a poll coroutine that is still running. Clearing both handlers
        // drops the initial notify and any scheduled poll.
        job?.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        verifyHandler?.removeCallbacksAndMessages(null)
    }
}
