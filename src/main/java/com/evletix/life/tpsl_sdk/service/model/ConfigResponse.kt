/*
 * Groups configuration entries as a mutable list of ConfigDataItem objects.
 */
package com.evletix.life.tpsl_sdk.service.model

data class ConfigResponse(val dataItems: ArrayList<ConfigDataItem>)
