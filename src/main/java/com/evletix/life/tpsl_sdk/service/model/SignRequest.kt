/*
 * Bundles the inputs of one signing call: the category, document IDs, policy, signers, recording
 * number and a replay flag.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SignRequest(
    val docCategory: String, //类别名
    val docNums: ArrayList<String>, //待签文件ID
    val policy: PolicyItem, //保单信息
    val signers: ArrayList<SignerEntity>, //签署人数组
    val recordingNo: String, //录音编号
    val signOnReplay: Boolean
)
