/*
 * Gson maps the JSON keys riskName and riskType onto this product's name and type fields.
 */
package com.evletix.life.tpsl_sdk.service.model

import com.google.gson.annotations.SerializedName

data class Product(
	@SerializedName("riskName")
	val name: String,
	@SerializedName("riskType")
	val type: String,
	val isNewRisk: String?,
	val insureds: ArrayList<Insured>
) {
	/**
	 * Returns true only for exactly "Y"; null, "N" or lowercase "y" all give false.
	 */
	fun isNewRiskY(): Boolean = isNewRisk == "Y"
}
