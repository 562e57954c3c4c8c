/*
 * Describes one document by category, number, name, type and URL.
 */
package com.evletix.life.tpsl_sdk.service.model

data class DocItem(
    val docCategory:String,
    val docNum:String,
    val docName:String,
    val docType:String,
    val docUrl:String
)
