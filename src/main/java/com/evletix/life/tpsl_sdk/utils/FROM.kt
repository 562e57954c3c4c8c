package com.evletix.life.tpsl_sdk.utils

/**
 * @des 各页面启动来源
 */
object FROM {
    /** 默认 */
    const val DEFAULT = "default"

    /** 首页 */
    const val MAIN = "main"

    /** 常用功能-引导注册 */
    const val UPLOAD = "upload"

    /** 常用功能-远程试算 */
    const val TRIAL = "trial"

    /** 待办列表-首页 */
    const val PENDING = "pending"

    /** 进行中列表-首页 */
    const val INSPECTING = "inspecting"

    /** 影像件整改结果-首页 */
    const val RECORD = "record"

    /** 新增任务-完成页面 */
    const val FINISH = "finish"

    /** 待办/进行中/影像件整改进度-待办/进行中列表 */
    const val DETAIL = "detail"

    /** 新整改页面 */
    const val RECTIFY = "rectify"

    /** 新契约-影像件整改-银行完善资料 */
    const val BANK_RECTIFY = "bank_rectify"

    /** 新契约-影像件整改-新契约进入 */
    const val BANK_CREATE = "bank_create"
}
