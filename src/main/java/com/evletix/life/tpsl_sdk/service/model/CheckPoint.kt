/*
 * Holds one quality-check point parsed by Gson, with JSON keys pointID and pointName mapped onto
 * the stepID and stepName properties.
 */
package com.evletix.life.tpsl_sdk.service.model

import com.google.gson.annotations.SerializedName

data class CheckPoint(
        /**查验点ID*/
        @SerializedName("pointID")
        val stepID: String?,
        /**查验点名称*/
        @SerializedName("pointName")
        val stepName: String,
        /**查验点结果标识*/
        val pointCheck: String,
        /**查验点校验描述*/
        val pointCheckDesc: String,
        /**查验点开始时间**/
        val startTime:Int
)
