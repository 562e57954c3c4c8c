/*
 * A single string constant naming a configuration type, APP_CONFIG.
 */
package com.evletix.life.tpsl_sdk.utils

object ConfigType {
    const val APP = "APP_CONFIG"
}
