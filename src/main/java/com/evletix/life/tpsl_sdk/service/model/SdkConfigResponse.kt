/*
 * Wraps the app config model, whose parsed sections fill only after check().
 */
package com.evletix.life.tpsl_sdk.service.model

data class SdkConfigResponse constructor(
    val appConfigs: SdkConfigModel,
)
