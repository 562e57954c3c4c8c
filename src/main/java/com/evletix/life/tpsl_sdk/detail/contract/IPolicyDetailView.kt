/*
 * Declares the callbacks that carry results back to the policy-detail screen. Each of the seven
 * presenter operations has one success callback and one failure callback here. Success callbacks
 * receive the response data, and failure callbacks receive only a String message.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.CreateRoomResponse
import com.evletix.life.tpsl_sdk.service.model.LocalVerifyResponse
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.service.model.VerifySMSResponse

import java.util.ArrayList

/**
 * Both detail-loading successes deliver a ConfigResponse along with the PolicyDetailItem list.
 * loadPolicyDetailSucc also returns selectPolicyList, which has the same PolicyListItem type that
 * loadPolicyDetail is given. sendSMSSucc carries no data, so a successful send only signals
 * completion.
 */
interface IPolicyDetailView : BaseView {
    /** 保单详情加载成功 */
    fun loadPolicyDetailSucc(
        list: ArrayList<PolicyDetailItem>,
        selectPolicyList: ArrayList<PolicyListItem>,
        configResponse: ConfigResponse
    )

    /** 主保单详情加载成功 */
    fun loadMainPolicyDetailSucc(
        list: ArrayList<PolicyDetailItem>,
        configResponse: ConfigResponse
    )

    /** 获取配置成功 */
    fun getConfigSucc(configResponse: ConfigResponse)

    /** 视频见面状态成功 */
    fun getVerifySessionSucc(localVerifyResponse: LocalVerifyResponse)

    /** 创建房间成功 */
    fun createRoomSucc(response: CreateRoomResponse)

    /** 发送短信成功 */
    fun sendSMSSucc()

    /** 验证短信成功 */
    fun verifySMSSucc(verifySMSResponse: VerifySMSResponse)

    /** 加载保单详情失败 */
    fun loadPolicyDetailFail(message: String)

    /** 加载主保单详情失败 */
    fun loadMainPolicyDetailFail(message: String)

    /** 获取配置失败 */
    fun getConfigFail(message: String)

    /** 创建房间失败 */
    fun createRoomFail(message: String)

    /** 获取视频见面状态失败 */
    fun getVerifySessionFail(message: String)

    /** 发送短信失败 */
    fun sendSMSFail(message: String)

    /** 验证短信失败 */
    fun verifySMSFail(message: String)
}
