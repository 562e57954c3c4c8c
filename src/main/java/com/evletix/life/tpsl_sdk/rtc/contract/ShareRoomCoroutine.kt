/*
 * Shares a room in two blocking steps, each run in the common pool. It first fetches the share
 * data, then downloads its HD image. The image bytes are attached to the response before the
 * response is passed to the view.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.model.ShareRoomRequest
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

internal class ShareRoomCoroutine(
    private val presenter: MeetingPresenter,
    private val request: ShareRoomRequest
) {

    suspend fun run() {
        try {
            try {
                val response = withContextCommonPool { ShareRoomResponseCall(presenter, request).invoke() }
                // The image is downloaded only when the share call succeeded with data. Any other
                // response gets a fixed failure message instead.
                if (response.isSuccess() && response.data != null) {
                    val shareResponse = response.data
                    val byteArray = withContextCommonPool { ShareRoomImageDataCall(shareResponse).invoke() }
                    shareResponse.byteArray = byteArray
                    presenter.view.shareRoomSucc(shareResponse)
                } else
                    presenter.view.shareRoomFail("分享房间失败")
            } catch (throwable: Throwable) {
                presenter.view.shareRoomFail(handleException(throwable).message)
            }
        } finally {
            // This runs on every path, including when a success or failure callback itself throws.
            presenter.view.hideLoading()
        }
    }

}
