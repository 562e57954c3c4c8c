package com.evletix.life.tpsl_sdk.service.model

/**
 * Pairs a policy title string with an integer match index.
 */
data class TitleRecogResult(
    val matchedIdx: Int,
    val policyTitle: String
)
