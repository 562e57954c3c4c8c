/*
 * Two required flags plus a non-null list of product strings, with no defaults.
 */
package com.evletix.life.tpsl_sdk.service.model

data class MergeRecordParams(
    val on: Boolean,
    val allProducts: Boolean,
    val exceptProducts: ArrayList<String>,
)
