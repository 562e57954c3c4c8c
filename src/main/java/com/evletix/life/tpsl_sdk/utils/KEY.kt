/*
 * Holds one device id key, whose literal equals INTENT.KEY_DEVICE_ID.
 */
package com.evletix.life.tpsl_sdk.utils

object KEY {

    //设备id
    const val DEVICE_ID = "device_id"

}
