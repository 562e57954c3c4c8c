package com.evletix.life.tpsl_sdk.record.ui

import android.webkit.ValueCallback
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.showToast
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.service.model.DocItemResponse
import com.evletix.life.tpsl_sdk.service.model.QRCodeResponse
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import com.evletix.life.tpsl_sdk.utils.withContextUI

/**
 * 电子签名页：获取待签文档，按类型加载，需要签名时获取签名二维码。
 */
internal class ElectronicSignView : RelativeLayout {

    private suspend fun obtainDocs() {
        try {
            val response = withContextCommonPool {
                // blockingFirst blocks its thread, so the request runs on the common pool instead
                // of the caller's thread.
                service.obtainDocument(
                    docShow.docCategory,
                    StringUtils.policyNum2Str(docShow.docNums, "|"),
                    Configs.getAgentInfo().orgCode,
                    Configs.getAgentInfo().agentCode,
                    Configs.getAgentInfo().agentType,
                    electronicSignInfo.recordType,
                    electronicSignInfo.busiNums,
                    recordingNo
                ).blockingFirst()
            }

            if (response.isSuccess && response.data != null) {
                val ds = (response.data as DocItemResponse).dataItems
                // An empty or null document list is treated like a failed response.
                if (ds.isNullOrEmpty()) {
                    findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
                    handleException(0)
                    return
                }
                handleException()
                docItems = ds

                // Without signing, only the "PDF" and "HTML" doc types start loading. Any other
                // type does nothing here.
                if (!needSign) {
                    // 按 docType 加载文档
                    when (docItems[docIndex].docType) {
                        "PDF" -> {
                            download(docItems[docIndex].docUrl, createPdfFilePath())
                        }
                        "HTML" -> {
                            // The WebView is created on the first HTML load only. Later loads
                            // reuse it after the 300 ms delay.
                            mainHandler.postDelayed( {
                                if (webView == null) {
                                    showHtml()
                                }
                                webView?.loadUrl(docItems[docIndex].docUrl)
                                // showNextStepRunnable fires 20 s after loading starts, whether or
                                // not the page has finished.
                                mainHandler.postDelayed(showNextStepRunnable, 20000)
                            }, 300)
                        }
                    }
                    return
                }

                obtainQRCode()
                return
            }

            findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
            handleException(0)
        } catch (e: Throwable) {
            findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
            handleException(0)
        }
    }

    private suspend fun obtainQRCode() {
        try {
            // This request blocks the calling thread. Only the handling of its result is switched
            // to the UI thread.
            val response = service
                .obtainQRCode(createQRCodeRequest())
                .blockingFirst()

            withContextUI {
                if (response.isSuccess && response.data != null) {
                    handleException()
                    trailReplayUrl = (response.data as QRCodeResponse).trailReplayUrl
                    docSignId = (response.data as QRCodeResponse).docsignId
                    qrcodeId = (response.data as QRCodeResponse).qrcode.qrcodeId
                    signAddress = (response.data as QRCodeResponse).qrcode.qrcodeContent
                    qrcodeImage = BitmapUtils.generateQRImage(
                        (response.data as QRCodeResponse).qrcode.qrcodeContent,
                        DisplayUtils.dip2px(context, 192.0f),
                        DisplayUtils.dip2px(context, 192.0f)
                    )

                    // If the 192×192 dp QR bitmap can't be built, the flow stops before the
                    // download.
                    if (qrcodeImage == null) {
                        showToast(context, "二维码生成失败")
                        handleException(0)
                        return@withContextUI
                    }

                    // In the signing flow the document is always saved to a PDF path, whatever its
                    // docType.
                    download(docItems[docIndex].docUrl, createPdfFilePath())
                } else {
                    findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
                    handleException(0)
                }
            }
        } catch (e: Throwable) {
            withContextUI {
                findViewById<LinearLayout>(R.id.ll_loading_dialog_tpsl).showVisibility(false)
                handleException(0)
            }
        }
    }

    /**
     * The script result is ignored.
     */
    private object JsEnvironmentCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) { }
    }
}
