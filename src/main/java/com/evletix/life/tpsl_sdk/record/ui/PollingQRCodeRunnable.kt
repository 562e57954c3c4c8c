/*
 * Polls the sign view's service once a second for the state of the QR code it is showing, until
 * the code is scanned or has expired. Each run launches a coroutine on the view's polling job and
 * does the blocking request inside withContextCommonPool. It then reposts itself on the view's
 * main handler without waiting for the result. On a scan it moves the view to its next step, then
 * either loads the replay page into a web view it adds to the root layout or hands the scanned
 * image to the listener, and starts sign polling. On expiry it shows a toast and reports an obtain
 * error.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.util.Log
import android.widget.RelativeLayout
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.MATCH_PARENT
import com.evletix.life.tpsl_sdk.extensions.showToast
import com.evletix.life.tpsl_sdk.utils.DocException
import com.evletix.life.tpsl_sdk.utils.QRCodeStatus
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class PollingQRCodeRunnable(private val view: ElectronicSignView): Runnable {

    override fun run() {
        // With no QR code id the runnable returns before reposting, which ends this polling chain.
        if (view.qrcodeId == null) {
            return
        }
        Log.d("electronic_view", "polling4QRCode")

        launchUI(view.polling4QRCodeJob) {
            try {
                val response =
                    withContextCommonPool { view.service.checkQRCodeStatus(view.qrcodeId!!).blockingFirst() }
                if (response.isSuccess() && response.data != null) {
                    val qrcodeState = response.data!!.qrcodeState
                    if (qrcodeState == QRCodeStatus.SCANNED) {
                        //cancel polling
                        view.cancelPolling4QRCode()
                        //handle next step
                        view.handleNextStep(false)
                        // Without a stored QR image nothing else happens on a scan, and sign
                        // polling is not started from here.
                        if (view.qrcodeImage != null) {
                            //判断多设备或者单设备
                            if (view.isSignOnReplay()) {
                                //多设备
                                if (view.signOnReplayWebView == null) {
                                    // The replay web view is created only on the first scan and
                                    // then reused; later scans only reload the replay URL into it.
                                    view.signOnReplayWebView =
                                        BrowseWebView(view.context.applicationContext, true)
                                    view.signOnReplayWebView!!.setWebClientCallback(view)
                                    val rootView = view.findViewById<RelativeLayout>(
                                        R.id.rl_doc_root_tpsl
                                    )
                                    rootView.addView(view.signOnReplayWebView, MATCH_PARENT)
                                }
                                view.signOnReplayWebView?.loadUrl(view.trailReplayUrl)
                                // Reset here so that PollingSignRunnable waits for the replay page
                                // to report completion again before it treats the signing as
                                // finished.
                                view.signOnReplayComplete = false
                                view.showSignOnReplayQrCodeBtn()
                            } else {
                                //是否跳过人脸步骤：blockOnFailure 为空或为 "N" 时跳过
                                val isSkipFace =
                                    view.stepItem.blockOnFailure == null || view.stepItem.blockOnFailure == "N"

                                //单设备
                                view.listener.onQRCodeScanned(view.qrcodeImage!!, isSkipFace)
                            }
                            view.polling4Sign()
                        }
                    } else if (qrcodeState == QRCodeStatus.OVERDUE) {
                        view.cancelPolling4QRCode()
                        showToast(view.context, "二维码已过期, 请重试")
                        view.handleException(DocException.OBTAIN)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reposts one second later on every run that got past the id check, whether or not the
        // coroutine above has finished.
        view.mainHandler.postDelayed(this, 1000L)
    }
}
