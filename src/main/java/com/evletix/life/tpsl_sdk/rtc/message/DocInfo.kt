/*
 * Pairs a document category with its document number; both strings are required.
 */
package com.evletix.life.tpsl_sdk.rtc.message

data class DocInfo(
         val docCategory: String,
         val docNum: String
)
