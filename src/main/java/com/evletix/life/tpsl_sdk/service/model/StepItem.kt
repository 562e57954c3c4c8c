/*
 * Describes one step parsed by Gson, which fills the renamed fields from pointID, pointName,
 * orderNum and pointTips; the two derived members below read isRead and docShow.
 */
package com.evletix.life.tpsl_sdk.service.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class StepItem(
    @SerializedName("pointID")
    val stepID: String,// 步骤Id
    @SerializedName("pointName")
    val stepName: String, // 步骤名称
    val talkContent: String, // 步骤对应的软词
    val talkTTS: String? = null,
    @SerializedName("orderNum")
    val stepNum: String, // 步骤顺序
    val isRead: String, // 客户是否需要确认软词: Y/N
    val question: String,
    @SerializedName("pointTips")
    val stepTips: String?, // 步骤提示
    val postCheck: ArrayList<CheckItem>, // 通用检查项 postCheck
    val docShow: DocShow?,
    val blockOnFailure: String // Y检查项不通过会阻断流程，N不会阻断流程
) {
    /**
     * True only for an exact "Y"; "y" or "N" both give false.
     */
    val isReadFlag: Boolean
        get() = isRead == "Y"
    /**
     * A null docShow gives "video"; any non-null value gives "docShow".
     */
    fun stepType() = if (docShow == null) "video" else "docShow"
}
