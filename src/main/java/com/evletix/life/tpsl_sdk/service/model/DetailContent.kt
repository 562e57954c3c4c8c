/*
 * Holds one business record's detail, read by Gson: its identifiers, optional policy fields and
 * dates, products and applicant.
 */
package com.evletix.life.tpsl_sdk.service.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * SerializedName binds the JSON keys scanDateTime, risk and appnt to differently named properties,
 * so renaming these properties keeps the mapping.
 */
data class DetailContent(
    val busiNum: String,
    val prtNo: String?,
    val posNo: String?,
    val policyNo: String?,
    val posDateTime: String?,
    val aptDateTime: String?,
    val recordType: String,
    val selfPolicy: Boolean,
    @SerializedName("scanDateTime")
    val policyDateTime: String?,
    @SerializedName("risk")
    val products: ArrayList<Product>,
    @SerializedName("appnt")
    val applicant: Applicant
)
