/*
 * Carries one step's AI preview result and its visual document signing state; equality and hashing
 * use stepID alone and ignore every other field.
 */
package com.evletix.life.tpsl_sdk.record.model

import com.evletix.life.tpsl_sdk.service.model.SignedDocs

import java.util.ArrayList

/**
 * ai预览识别结果对象
 *
 * @param failReason 预览失败原因
 * @param docSignResult可视化单证验证结果 true:验证通过，false：验证失败
 * @param docSignFailReason 可视化单证验证失败原因
 */
data class PreviewResult (
    val stepID: String,
    val stepName: String,
    val timeStamp: Int,
    val speechFinishTime: Int?,
    val showPreviewResult: Boolean,
    val isPass: Boolean,
    val failReason: String? = null,
    var docSignResult:Boolean? = null,
    var docSignNeed:Boolean? = null,
    var docSignFailReason: String? = null,
    //签字编号
    var docSignedList:ArrayList<SignedDocs>? = null,
    var isSelect:Boolean = false,
    var stepEndTime:Int = 0
){

    /**
     * Two results with the same stepID compare equal even when isPass or the signing fields
     * differ, so a set keeps only one per step.
     */
    override fun equals(other: Any?): Boolean {
        return other is PreviewResult && stepID == other.stepID
    }

    override fun hashCode(): Int {
        return stepID.hashCode()
    }
}
