/*
 * Top-level values for the login config: the source tag, plus an app id and an SDK base URL per
 * flavor, which AppApplication chooses between.
 */
@file:JvmName("ConstantsKt")

package com.evletix.life.tpsl

const val BASE_SOURCE = "SLApp"

const val BASE_WX_APP_ID_PROD = "YOUR_WECHAT_APP_ID"
const val BASE_SL_URL_PROD = "https://records.example/"

const val BASE_WX_APP_ID_UAT = "YOUR_WECHAT_APP_ID"
const val BASE_SL_URL_UAT = "https://records-uat.example:5443/"

const val BASE_WX_APP_ID_PRE = "YOUR_WECHAT_APP_ID"
const val BASE_SL_URL_PRE = "https://records-pre.example:6443/"
