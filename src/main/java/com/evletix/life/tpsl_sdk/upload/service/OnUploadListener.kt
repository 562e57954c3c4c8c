/*
 * Callbacks through which an upload reports success, progress toward a target, or failure.
 */
package com.evletix.life.tpsl_sdk.upload.service

interface OnUploadListener {
    fun onUploadSuccess()

    fun onUploadProgress(complete: Long, target: Long)

    fun onUploadFail(message: String?)
}
