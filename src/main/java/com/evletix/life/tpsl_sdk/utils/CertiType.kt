package com.evletix.life.tpsl_sdk.utils

/**
 *  1.身份证
    2.军官证
    3.护照
    4.出生证明
    5.异常身份证件
    6	港澳通行证/港澳台居住证
    7	台胞证
    8	户口本
    9	其他;
    12	户口簿
    61	外国人居留证
    16	港澳台居住证
    909	保险从业人员资格证
 */

object CertiType {

    /**
     * These codes are not contiguous, and 16, 61 and 909 are out of order. The comment above
     * labels both 8 and 12 as household registers, yet they are separate codes.
     */
    const val Identity = 1
    const val Military = 2

    const val Passport = 3

    const val Birth = 4


    /**
     * 异常身份证件
     */
    const val AbnormalIdentity = 5


    /**
     * 港澳通行证/赴台证件
     */
    const val HKMTWPassport = 6

    /**
     * 台胞证
     */
    const val Soldier = 7

    /**
     * 户口本
     */
    const val Police = 8

    /**
     * 其他
     */
    const val Other = 9

    /**
     * 户口簿
     */
    const val FamilyCard = 12

    /**
     * 外国人居留证
     */
    const val ForeignerResidence = 61

    /**
     * 港澳台居住证
     */
    const val HKMTWResidencePermit = 16

    /**
     * 保险从业人员资格证
     */
    const val AgentQualificationCertificate = 909
}
