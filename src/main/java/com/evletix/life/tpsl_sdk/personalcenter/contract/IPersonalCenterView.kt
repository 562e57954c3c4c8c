/*
 * Callbacks the personal center view receives with the result of fetching or deleting agent
 * certificate info. Each request has one success and one failure method, and failures carry a
 * message.
 */
package com.evletix.life.tpsl_sdk.personalcenter.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.personalcenter.service.model.AgentCertiInfoResponse

interface IPersonalCenterView : BaseView {

    /**
     * 获取代理人证件影像和有效期信息（产寿权限）成功
     */
    fun getAgentCertiInfoFromTpslSucc(respone: AgentCertiInfoResponse)

    /**
     * 获取代理人证件影像和有效期信息（产寿权限）失败
     */
    fun getAgentCertiInfoFromTpslFail(message: String)

    /**
     * 删除代理人证件影像和有效期信息（产寿中心）成功
     */
    fun deletAgentCertiSucc()

    /**
     * 删除代理人证件影像和有效期信息（产寿中心）失败
     */
    fun deletAgentCertiFail(message: String)
}
