/*
 * Integer codes for speech speed settings: HIGH 1 to LOW 3, then SELF 4.
 */
package com.evletix.life.tpsl_sdk.utils

object SpeechSpeed {
    const val HIGH = 1
    const val MEDIUM = 2
    const val LOW = 3
    const val SELF = 4;// 自定义
}
