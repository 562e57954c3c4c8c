package com.evletix.life.tpsl_sdk.service.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 人脸识别核验条目
 * 用于表示需要进行人脸识别核验的个人信息
 * @param role 角色类型
 * @param name 核验姓名
 * @param gender 性别
 * @param birthday 生日
 * @param certiType 证件类型
 * @param certiCode 证件号码
 * @param cellphone 手机号码，可为空
 */
@Parcelize
data class VerifyAgent(
    val role: Int,
    val name: String,
    val gender: Int,
    val birthday: String,
    val certiType: Int,
    val certiCode: String,
    val cellphone: String? = null
) : Parcelable
