/*
 * Carries a single setting string as the whole configuration parameter payload.
 */
package com.evletix.life.tpsl_sdk.service.model

data class ConfigParams(val setting: String)
