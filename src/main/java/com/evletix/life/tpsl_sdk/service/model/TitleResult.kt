package com.evletix.life.tpsl_sdk.service.model

/**
 * 题库提交Result
 */
data class TitleResult (
    val sequenceNo : String,         //  题号
    val success : Boolean,            //  是否成功
    val desc : String,                //  描述信息
    val result : TitleRecogResult              //  结果
)
