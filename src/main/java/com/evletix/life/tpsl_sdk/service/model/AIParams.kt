/*
 * Groups four required parameter objects: SpeechParams, TitleParams, IDParams and FaceParams, one
 * of each.
 */
package com.evletix.life.tpsl_sdk.service.model

data class AIParams(
    val vaR: SpeechParams,
    val ptR: TitleParams,
    val idR: IDParams,
    val faceV: FaceParams
)
