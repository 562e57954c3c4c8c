/*
 * Request fields for sharing a room, identified by its integer roomId.
 */
package com.evletix.life.tpsl_sdk.service.model

data class ShareRoomRequest(
    val busiNums : String,
    val recordType : String,
    val roomId : Int,
    val source : String,

)
