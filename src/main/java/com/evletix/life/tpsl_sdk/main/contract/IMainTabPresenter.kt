package com.evletix.life.tpsl_sdk.main.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

/**
 * Results return through IMainTabView's succ or fail callback.
 */
interface IMainTabPresenter : BasePresenter<IMainTabView> {

    /**
     * 根据代理人编码和代理人类型查询代理人信息采集状态
     * @param agentCode 代理人编码
     * @param agentType 代理人类型
     */
    fun checkAgentCertiInfoState(agentCode: String, agentType: String)

}
