/*
 * String codes for the recording context, compared by string equality.
 */
package com.evletix.life.tpsl_sdk.utils

object RecordType {

    //投保时
    const val NEW_CONTRACT = "NB"

    //服务时
    const val CUSTOMER_SERVICE = "POS-PS"
}
