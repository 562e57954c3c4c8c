/*
 * Turns integer codes for roles, gender, id types, certificate types and check types into Chinese
 * display labels or other codes. Each function is a pure lookup with a fallback branch, so unknown
 * input never throws.
 */
package com.evletix.life.tpsl_sdk.utils

object MappingUtils {
    /**
     * Any value other than ROLE's three codes yields an empty string rather than an error.
     */
    fun mapRole2String(role: Int): String = when (role) {
        ROLE.AGENT -> "销售人员"
        ROLE.APPLICANT -> "投保人"
        ROLE.INSURED -> "被保人"
        else -> ""
    }

    /**
     * Only Gender.MALE gives 男, and every other value, including unknown codes, falls to 女.
     */
    fun mapGender2String(gender: Int): String = when (gender) {
        Gender.MALE -> "男"
        else -> "女"
    }

    /**
     * Translates raw id-type numbers into CertiType codes. Numbers that are not listed, such as 6
     * or 10, return 0.
     */
    fun mapIdTypeToCertiType(idType: Int): Int {
        return when (idType) {
            4 -> CertiType.Identity
            5 -> CertiType.FamilyCard
            7 -> CertiType.Passport
            9 -> CertiType.HKMTWPassport
            11 -> CertiType.ForeignerResidence
            12 -> CertiType.Military
            13 -> CertiType.Other
            14 -> CertiType.Birth
            15 -> CertiType.AbnormalIdentity
            16 -> CertiType.Soldier
            17 -> CertiType.Police
            18 -> CertiType.HKMTWResidencePermit
            else -> 0
        }
    }

    /**
     * A null argument or any code not listed reaches the else branch and gives 无效.
     */
    fun mapCertiType2String(certiType: Int?): String {
        return when (certiType) {
            CertiType.Identity -> "身份证"
            CertiType.Military -> "军人证"
            CertiType.Passport -> "护照"
            CertiType.Birth->"出生证"
            CertiType.AbnormalIdentity -> "异常身份证"
            CertiType.HKMTWPassport -> "港澳台通行证"
            CertiType.Soldier -> "士兵证"
            CertiType.Police -> "警官证"
            CertiType.Other -> "其他"
            CertiType.FamilyCard -> "居民户口簿"
            CertiType.HKMTWResidencePermit -> "港澳台居民居住证"
            CertiType.ForeignerResidence -> "外国人永久居留身份证"
            CertiType.AgentQualificationCertificate->"销售人员执业证"
            else -> "无效"
        }
    }

    /**
     * Check types that are not listed map to 其他 instead of failing.
     */
    fun mapAICheck2String(checkType:Int) : String {
        return when(checkType){
            CHECKTYPE.NO_CHECK->"无检测"
            CHECKTYPE.FACE->"人脸检测"
            CHECKTYPE.SPEECH->"语音识别"
            CHECKTYPE.TITLE->"标题识别"
            CHECKTYPE.ID->"身份证检测"
            else->"其他"
        }
    }
}
