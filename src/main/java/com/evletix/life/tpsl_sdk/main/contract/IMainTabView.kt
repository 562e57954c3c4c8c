/*
 * These are the callbacks through which a presenter reports the agent information-collection state
 * query: one carries the result model on success, the other a message on failure.
 */
package com.evletix.life.tpsl_sdk.main.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.personalcenter.service.model.CheckAgentCertiInfoStateModel

interface IMainTabView : BaseView {

    /**
     * 查询代理人信息采集状态成功
     * @param model 成功结果
     */
    fun checkAgentCertiInfoStateSucc(model: CheckAgentCertiInfoStateModel)

    /**
     * 查询代理人信息采集状态失败
     * @param message 错误提示语
     */
    fun checkAgentCertiInfoStateFail(message: String)
}
