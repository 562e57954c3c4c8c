package com.evletix.life.tpsl_sdk.personalcenter.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

import java.util.ArrayList

import okhttp3.MediaType

/**
 * submit sends the photos in filePaths with their MediaType list types. Results arrive through
 * submitSucc/submitFail and getAgentCertiInfoFromHMSucc/Fail in IUpdateIDPhotoView.
 */
interface IUpdateIDPhotoPresenter : BasePresenter<IUpdateIDPhotoView> {
    /**
     * 提交
     * @param agentCode 代理人编号
     * @param agentType 代理人类型
     * @param certiType 证件类型
     * @param effectiveEndDate 证件有效期
     * @param longEffective 是否长期有效
     * @param filePaths 图片地址
     * @param types 图片分类
     */
    fun submit(agentCode: String, agentType: String, certiType: Int, effectiveEndDate: String,
               longEffective: Boolean, filePaths: ArrayList<String>, types: ArrayList<MediaType>)

    /**
     * 获取代理人证件影像和有效期信息（个险佣金）
     * @param agentCode 代理人编号
     * @param agentType 代理人类型
     * @param certiTypes 证件类型
     */
    fun getAgentCertiInfoFromHM(agentCode: String, agentType: String, certiTypes: String?)

}
