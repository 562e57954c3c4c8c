/*
 * Declares the operations a policy-detail screen can ask of its presenter: loading policy or
 * main-policy details, fetching configuration, creating a room, getting a verify session, and
 * sending and checking an SMS code. Every method returns Unit, so results can only reach the
 * caller through the view type the presenter is bound to.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.CreateRoomRequest
import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest

import java.util.ArrayList

/**
 * Bound to IPolicyDetailView through BasePresenter. The three loaders differ only in the element
 * type of nums (PolicyListItem, String, PolicyDetailItem). trial and isResend default to false, so
 * callers may omit them. sendSMS and verifySMS take a sessionId as a separate argument next to
 * their request.
 */
interface IPolicyDetailPresenter : BasePresenter<IPolicyDetailView> {

    /** 加载保单详情 */
    fun loadPolicyDetail(
        nums: ArrayList<PolicyListItem>,
        recordType: String,
        configCodes: String,
        trial: Boolean = false
    )

    /** 加载主保单详情 */
    fun loadMainPolicyDetail(
        nums: ArrayList<String>,
        recordType: String,
        configCodes: String,
        trial: Boolean = false
    )

    /** 获取配置 */
    fun getConfig(
        nums: ArrayList<PolicyDetailItem>,
        recordType: String,
        configCodes: String,
        trial: Boolean = false
    )

    /** 创建房间 */
    fun createRoom(request: CreateRoomRequest)

    /** 获取会话 */
    fun getVerifySession(request: LocalVerifySessionRequest)

    /** 发送短信 */
    fun sendSMS(sessionId: String, request: SendSMSRequest, isResend: Boolean = false)

    /** 验证短信 */
    fun verifySMS(sessionId: String, request: VerifySMSRequest)
}
