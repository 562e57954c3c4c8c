/*
 * Outcome of a signing task; signedDocs is nullable, so callers must handle its absence, while
 * signers is not.
 */
package com.evletix.life.tpsl_sdk.service.model

data class SignedResponse(
    val docsignId: String, //签名任务ID
    val status: Int, //执行状态
    val signedDocs: ArrayList<SignedDocs>?, //客户签署文件(签章后文件)
    val signers: ArrayList<Signer>
)
