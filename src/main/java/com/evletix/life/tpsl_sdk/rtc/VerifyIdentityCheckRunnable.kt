/*
 * Asks the presenter to check the identity result for roomId, then reposts itself on mainHandler
 * every 2 seconds until removed.
 */
package com.evletix.life.tpsl_sdk.rtc

internal class VerifyIdentityCheckRunnable(
    private val activity: MeetingActivity
) :
    Runnable {
    override fun run() {
        //校验一次身份核验结果
        activity.presenter.verifyIdentityCheck(activity.roomId)
        //计时器开启
        activity.mainHandler.postDelayed(this, 2000) // 每2秒执行一次
    }
}
