/*
 * Carries lastMsgId, platform, roomId and userId together; every field is required and non-null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class QueryMessageRequest(val lastMsgId: Int, val platform: String, val roomId: Int, val userId: String)
