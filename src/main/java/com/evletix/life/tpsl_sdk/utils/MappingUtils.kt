package com.evletix.life.tpsl_sdk.utils

object MappingUtils {
    /**
     * Unknown roles, including 0, return an empty string rather than a label.
     */
    fun mapRole2String(role: Int): String = when (role) {
        ROLE.AGENT -> "销售人员"
        ROLE.APPLICANT -> "投保人"
        ROLE.INSURED -> "被保人"
        else -> ""
    }

    /**
     * Only 1 maps to male. Every other value, including 0, yields female.
     */
    fun mapGender2String(gender: Int): String = when (gender) {
        Gender.MALE -> "男"
        else -> "女"
    }

    /**
     * Unlisted id types return 0, which mapCertiType2String shows as 无效. Example: idType 11
     * becomes 61, shown as 外国人永久居留身份证.
     */
    fun mapIdTypeToCertiType(idType: Int): Int {
        return when (idType) {
            4 -> 1
            5 -> 12
            7 -> 3
            9 -> 6
            11 -> 61
            12 -> 2
            13 -> 9
            14 -> 4
            15 -> 5
            16 -> 7
            17 -> 8
            18 -> 16
            else -> 0
        }
    }

    /**
     * Null and unlisted values both fall through to 无效.
     */
    fun mapCertiType2String(certiType: Int?): String {
        return when (certiType) {
            1 -> "身份证"
            2 -> "军人证"
            3 -> "护照"
            4->"出生证"
            5 -> "异常身份证"
            6 -> "港澳台通行证"
            7 -> "士兵证"
            8 -> "警官证"
            9 -> "其他"
            12 -> "居民户口簿"
            16 -> "港澳台居民居住证"
            61 -> "外国人永久居留身份证"
            // mapIdTypeToCertiType never produces 909, so this label appears only when a cert type
            // is passed in directly.
            909->"销售人员执业证"
            else -> "无效"
        }
    }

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
