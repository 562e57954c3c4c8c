/*
 * Intent extra keys that MainActivity reads to start a login, plus a broadcast action name; each
 * key must match the one the sender uses.
 */
package com.evletix.life.tpsl

object Constants {
    const val INTENT_AUTOCODE = "intent_auto_code"
    const val INTENT_OTHER_DATA_SOURCE = "outer_data_source"
    const val INTENT_RECORD_STATE = "record_Status"
    const val INTENT_BUSINUMS = "busiNums"

    //关闭启动页activity的动作
    const val ACTION_CLOSE_PAGE_SPLASH = "action_close_page_splash"
}
