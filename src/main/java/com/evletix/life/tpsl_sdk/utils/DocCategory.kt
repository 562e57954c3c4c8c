package com.evletix.life.tpsl_sdk.utils

/**
 * 文档类型
 */
object DocCategory {
    /** 风险特征，RISK_SPEC  */
    const val RISK_SPEC = "RISK_SPEC"
    /** 申请告知书，APPLY_NOTICE  */
    const val APPLY_NOTICE = "APPLY_NOTICE"
    /** 健康告知书，HLTH_NOTICE  */
    const val HLTH_NOTICE = "HLTH_NOTICE"
    /** 投保确认书，APPLY_CONFIRM  */
    const val APPLY_CONFIRM = "APPLY_CONFIRM"
    /** 免除免责的条款文本，EXEMPT_DOC_SH  */
    const val EXEMPT_DOC_SH = "EXEMPT_DOC_SH"
    /** 保险期间、保险费、交费的规定文本、保险责任、责任免除，INSUR_LIAB  */
    const val INSUR_LIAB = "INSUR_LIAB"
    /** 保险利益，INSUR_PLAN  */
    const val INSUR_PLAN = "INSUR_PLAN"
    /** 保险条款，INSUR_CLAUSE  */
    const val INSUR_CLAUSE = "INSUR_CLAUSE"
    /** 分期给付/生存给付保险金特别约定文本，ESCP_CLAUSE  */
    const val ESCP_CLAUSE = "ESCP_CLAUSE"
}
