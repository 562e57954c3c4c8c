package com.evletix.life.tpsl_sdk.personalcenter.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

/**
 * Results come back through the matching Succ/Fail methods of IPersonalCenterView. Fetch takes a
 * nullable certiTypes string, while delete takes one Int certiType.
 */
interface IPersonalCenterPresenter : BasePresenter<IPersonalCenterView> {

    /**
     * 获取代理人证件影像和有效期信息（产寿权限）
     * @param agentCode 代理人编号
     * @param agentType 代理人类型
     * @param certiTypes 证件类型
     */
    fun getAgentCertiInfoFromTpsl(agentCode: String, agentType: String, certiTypes: String?)

    /**
     * 删除代理人证件影像和有效期信息（产寿中心）
     * @param agentCode 代理人编号
     * @param agentType 代理人类型
     * @param certiType 证件类型
     */
    fun deletAgentCerti(agentCode: String, agentType: String, certiType: Int)

}
