package com.evletix.life.tpsl_sdk.service.model

/**
 * aicheck
 */
data class UploadAICheck(val personsOnScreen : ArrayList<Int>,
                         val faceVCheck: String?,
                         val faceVCheckDesc: String?)
