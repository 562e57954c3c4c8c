/*
 * One document after signing, with its identity, type, stored path, generation time and its list
 * of Tiff entries.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SignedDocs(
    val docCategory: String,
    val docNum: String, // 文档号
    val docName: String, //文档名称
    val docType: String, //文档类型
    val docUrl: String, //签署后存储路径
    val genDateTime: String, //签名日期
    val tiffs: ArrayList<Tiff>
)
