/*
 * Gson TypeToken that captures the full type Response<SpeechRecogResponse>, so parsing keeps the
 * type argument that erasure would otherwise drop.
 */
package com.evletix.life.tpsl_sdk.rtc

import com.evletix.life.tpsl_sdk.service.model.SpeechRecogResponse
import com.evletix.life.tpsl_sdk.service.response.Response
import com.google.gson.reflect.TypeToken

internal class SpeechRecogResponseType : TypeToken<Response<SpeechRecogResponse>>()
