/*
 * Names the bucket, the remote object path and the local source file for one upload.
 */
package com.evletix.life.tpsl_sdk.upload.service

data class UploadModel(val bucket: String, val cosPath: String, val srcPath: String)
