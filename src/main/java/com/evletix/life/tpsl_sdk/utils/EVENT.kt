/*
 * String keys for app events: certificate photo updated, task added, rectification finished.
 */
package com.evletix.life.tpsl_sdk.utils

object EVENT {
    /** 动态更新证件照 */
    const val UPDATE_CERTI_PHOTO_SUCC = "update_certi_photo_succ"
    /** 任务添加成功 */
    const val ADD_TASK_SUCC = "add_task_succ"
    /** 新契约-影像件整改完成 */
    const val BANK_RECTIFY_RECORD_FINISH = "bank_rectify_record_finish"
}
