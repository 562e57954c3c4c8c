/*
 * Holds a document category, its document numbers, whether signing is required, and a signer list
 * that may be null.
 */
package com.evletix.life.tpsl_sdk.service.model

data class DocShow (
        val docCategory: String,
        val docNums: ArrayList<String>,

        /**是否需要客户签字      true-需要；false-不需要*/
        val needSign: Boolean,
        val signers: ArrayList<SignerEntity>?

)
