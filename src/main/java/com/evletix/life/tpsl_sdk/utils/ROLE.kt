/*
 * Role codes run from 1 to 3, and MappingUtils.mapRole2String turns each into a display label.
 */
package com.evletix.life.tpsl_sdk.utils

object ROLE {

    //销售人员
    const val AGENT = 1

    //投保人
    const val APPLICANT = 2

    //被保险人
    const val INSURED = 3
}
