/*
 * Callbacks the ID photo update view receives for submitting photos and for fetching certificate
 * info. Each has a success and a failure method, and failures carry a message.
 */
package com.evletix.life.tpsl_sdk.personalcenter.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.personalcenter.service.model.AgentCertiInfoResponse

interface IUpdateIDPhotoView : BaseView {

    /**
     * 提交成功
     */
    fun submitSucc()

    /**
     * 提交失败
     */
    fun submitFail(message: String)

    /**
     * 获取代理人证件影像和有效期信息（个险佣金）成功
     */
    fun getAgentCertiInfoFromHMSucc(respone: AgentCertiInfoResponse)

    /**
     * 获取代理人证件影像和有效期信息（个险佣金）失败
     */
    fun getAgentCertiInfoFromHMFail(message: String)

}
