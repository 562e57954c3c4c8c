/*
 * Gson type token that captures the generic Response<SpeechRecogResponse> type for
 * deserialization.
 */
package com.evletix.life.tpsl_sdk.record

import com.evletix.life.tpsl_sdk.service.model.SpeechRecogResponse
import com.evletix.life.tpsl_sdk.service.response.Response
import com.google.gson.reflect.TypeToken

class SpeechRecogResponseTypeToken : TypeToken<Response<SpeechRecogResponse>>() {}
