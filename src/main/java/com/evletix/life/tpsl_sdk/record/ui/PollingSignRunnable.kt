/*
 * Polls the sign result for the view's document sign id every three seconds. Once the result is
 * completed and carries signed documents, it tears down the signing UI and starts downloading the
 * first signed document. Like the QR poller, each run launches a coroutine on the view's job,
 * makes the blocking call in withContextCommonPool and reposts itself on the main handler straight
 * away. In replay mode the finish waits until the replay page reports completion or 50 seconds
 * have passed since the first completed result. That wait depends on
 * firstTimeOfReceiveSignComplete and signOnReplayComplete, which are shared with the view and with
 * PollingQRCodeRunnable.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.util.Log
import android.widget.RelativeLayout
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.SignedStatus
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

class PollingSignRunnable(private val view: ElectronicSignView): Runnable {

    override fun run() {
        // A missing sign id returns before the repost, so no further polls are scheduled.
        if (view.docSignId == null) {
            return
        }
        Log.d("electronic_view", "polling4Sign")

        launchUI(view.polling4SignJob) {
            try {
                val response =
                    withContextCommonPool { view.service.obtainSignResult(view.docSignId!!).blockingFirst() }
                // All four conditions must hold. Any other status, or a missing document list,
                // just waits for the next poll.
                if (response.isSuccess() && response.data != null && response.data!!.status == SignedStatus.COMPLETED && response.data!!.signedDocs != null) {
                    //签名结果已经出来了
                    //多设备需要签名完成后才应该停止轮训
                    if (view.firstTimeOfReceiveSignComplete == 0L) {
                        //多设备第一次开始超时处理
                        view.firstTimeOfReceiveSignComplete = System.currentTimeMillis()
                    }
                    // Example: the first completed result arrives at t=0 and the replay is not yet
                    // complete. A poll at 30 s returns and keeps waiting, while a poll at 51 s
                    // falls through and finishes anyway.
                    if ((view.isSignOnReplay() && !view.signOnReplayComplete && System.currentTimeMillis() - view.firstTimeOfReceiveSignComplete < 50 * 1000)) {
                        //多设备签名没有完成、并且没有超时，继续轮训
                        return@launchUI
                    }
                    //cancel polling
                    view.cancelPolling4Sign()
                    //handle next step
                    view.handleNextStep(false)

                    view.signStatus = 2

                    if (view.skipDialog != null) {
                        view.skipDialog!!.dismiss()
                    }

                    //处理多设备和单设备的销毁流程
                    if (view.isSignOnReplay()) {
                        view.hideSignOnReplayQrCodeBtn()
                        view.hideSignOnReplayQrCodeView()
                        if (view.signOnReplayWebView != null) {
                            val rootView =
                                view.findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl)
                            rootView.removeView(view.signOnReplayWebView)
                            view.signOnReplayWebView!!.onDestroy()
                            view.signOnReplayWebView = null
                        }
                    } else if (!view.signOnSingleDevice) {
                        //非单设备签名，通知签名完成
                        view.listener.onSigned()
                    } else {
                        //单设备签名，移除并销毁签名页面
                        if (view.signWebView != null) {
                            val rootView =
                                view.findViewById<RelativeLayout>(R.id.rl_doc_root_tpsl)
                            rootView.removeView(view.signWebView)
                        }
                        view.signWebView?.onDestroy()
                        view.signWebView = null
                    }

                    //download doc
                    view.docIndex = 0 //从第0份文档开始下载
                    view.signedDocs = response.data!!.signedDocs
                    // The download starts at index 0. An empty signedDocs list throws here, and
                    // the exception is caught and printed below.
                    val signedDoc = view.signedDocs!![view.docIndex]
                    view.download(signedDoc.docUrl, view.createPdfFilePath())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reposts three seconds later regardless of how the coroutine above ends.
        view.mainHandler.postDelayed(this, 3000L)
    }
}
