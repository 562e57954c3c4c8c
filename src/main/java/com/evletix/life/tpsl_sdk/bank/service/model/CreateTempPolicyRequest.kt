package com.evletix.life.tpsl_sdk.bank.service.model

/**
 * @info: 投保临时计划保单请求参数
 */
data class CreateTempPolicyRequest(
    /**
     * 投保人姓名
     */
    var appntName: String,
    /**
     * 行内营销人员ID（销售行员）
     */
    var bankCode: String,
    /**
     * 产品渠道
     */
    var bankSellWay: String,
    /**
     * 缴费方式
     */
    var chargeType: String,
    /**
     * 缴费期
     */
    var chargeYear: String,
    /**
     * 保障期间
     */
    var coveragePeriod: String,
    /**
     * 保障年期
     */
    var coverageYear: String,
    /**
     * 投被保人关系
     */
    var holderInsuredOne: String,
    /**
     * 保费
     */
    var periodPrem: String,
    /**
     * 产品代码
     */
    var productCode: String,
    /**
     * 产品名称
     */
    var productCodeName: String
)
