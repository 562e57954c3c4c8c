package com.evletix.life.tpsl_sdk.bank.service.model

/**
 * All fields are non-null and the class is not Parcelable, unlike PolicyInspectResult.
 */
data class QueryPolicyResponse(
        var busiNum: String, //云影业务统一业务编码
        var applyCode: String,//保险公司投保单号
        var policyCode: String,//保单号
        var applyDate: String,//投保时间
        var appntName: String,//投保人姓名
        var bankCode: String,//银行编码
        var bankName: String,//银行名称
        var productCode: String,//产品编码
        var productName: String,//产品名称
        var appntCertiType: Int,//投保人证件类型
        var appntCertiCode: String,//投保人证件号码
        var bankEmpName:String //理财经理名称
)
