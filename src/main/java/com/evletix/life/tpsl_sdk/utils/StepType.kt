/*
 * String identifiers for the two step types, VIDEO and DOCSHOW.
 */
package com.evletix.life.tpsl_sdk.utils

object StepType {
    const val VIDEO = "video"
    const val DOCSHOW = "docShow"
}
