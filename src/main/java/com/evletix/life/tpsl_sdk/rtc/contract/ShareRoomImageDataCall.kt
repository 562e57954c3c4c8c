/*
 * Downloads the image at the response's hdImageUrl through the shared DownloadManager instance;
 * ShareRoomCoroutine stores the result as byteArray.
 */
package com.evletix.life.tpsl_sdk.rtc.contract

import com.evletix.life.tpsl_sdk.record.download.DownloadManager
import com.evletix.life.tpsl_sdk.service.model.ShareRoomResponse

internal class ShareRoomImageDataCall(
    private val shareResponse: ShareRoomResponse
) {

    fun invoke() = DownloadManager.instance.downloadImage(shareResponse.hdImageUrl)

}
