/*
 * Share details for a room; byteArray is mutable, defaults to null, and data-class equality
 * compares it by reference.
 */
package com.evletix.life.tpsl_sdk.service.model

data class ShareRoomResponse(
    val hdImageUrl : String,
    val path : String,
    val userName : String,
    val miniProgramType : Int,
    val webpageUrl : String,
    val withShareTicket : Boolean,
    val title : String,
    val desc : String,
    var byteArray : ByteArray? = null,

)
