package com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview

import android.view.View

/**
 * Pull-to-refresh header contract. onMove is called while dragging, onRelease when the finger
 * lifts, and refreshComplete afterwards.
 */
interface IPullRefreshHeader {
    /**
     * 更新header状态
     *
     * @param offset    当前手指滑动的偏移量，滑动一点一点的
     * @param sumOffset 整个手指滑动的偏移量，从滑动开始到手指放开的偏移量
     */
    fun onMove(offset: Float, sumOffset: Float)

    /**
     * 刷新完成，执行收回动作
     */
    fun refreshComplete()

    /**
     * 手指松开后，刷新开始
     *
     * @return true 是否正常执行刷新逻辑
     */
    fun onRelease(): Boolean

    fun getVisibleHeight(): Int

    fun getHeaderView(): View
}
