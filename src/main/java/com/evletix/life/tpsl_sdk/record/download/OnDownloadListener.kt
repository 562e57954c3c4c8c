/*
 * Receives start, percentage progress, finished-path and failure events from an asynchronous
 * download.
 */
package com.evletix.life.tpsl_sdk.record.download

interface OnDownloadListener {
    fun onDownloadStart()
    fun onDownloadProgress(progress: Int)
    fun onDownloadFinish(filePath: String)
    fun onDownloadFail(errorMessage: String, url: String)
}
