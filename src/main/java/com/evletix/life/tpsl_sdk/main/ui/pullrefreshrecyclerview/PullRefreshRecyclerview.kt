/*
 * A RecyclerView that turns downward drags into pull-to-refresh header movement and starts a
 * refresh when the header accepts the release. setAdapter must be called with a PullRefreshAdapter
 * before any touch event, and setOnRefreshListener before a release can trigger a refresh, because
 * both lateinit fields are read there. The isRefreshing flag stops header moves and new refreshes
 * until refreshComplete is called.
 */
package com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class PullRefreshRecyclerview : RecyclerView {

    private lateinit var refreshHeader: IPullRefreshHeader
    /**
     * Screen-space Y of the previous event; reset to -1 on up or cancel.
     */
    private var lastY = -1.0f
    /**
     * Running total of halved drag distance since the last down, passed to the header along with
     * each step.
     */
    private var sumOffset = 0.0f
    private lateinit var onRefreshListener: OnRefreshListener
    private var isRefreshing = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    fun setAdapter(adapter: PullRefreshAdapter) {
        refreshHeader = PullRefreshHeaderView(context)
        adapter.setRefreshHeader(refreshHeader)
        super.setAdapter(adapter)
    }

    /**
     * The baseline is also reset here because a child that consumes ACTION_DOWN keeps onTouchEvent
     * from seeing it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            lastY = ev.rawY
            Log.d("pullrefresh_rv", "lastY = ${lastY}")
            sumOffset = 0.0f
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        when (e?.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = e.rawY
                Log.d("pullrefresh_rv", "action_down")
                sumOffset = 0.0f
            }
            MotionEvent.ACTION_MOVE -> {
                // Drag is halved for resistance: a finger moving from rawY 100 to 140 gives
                // offsetY 20.
                val offsetY = (e.rawY - lastY) / 2
                Log.d("pullrefresh_rv", "rawY = ${e.rawY}, lastY = ${lastY}")
                lastY = e.rawY
                sumOffset += offsetY
                // Upward moves still lower sumOffset but only downward steps reach the header.
                if (isOnTop() && !isRefreshing && offsetY > 0) {
                    refreshHeader.onMove(offsetY, sumOffset)
                    refreshHeader.getVisibleHeight()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastY = -1.0f
                Log.d("pullrefresh_rv", "action_up")
                // The header decides on release whether the pull went far enough; true starts the
                // refresh.
                if (isOnTop() && !isRefreshing) {
                    if (refreshHeader.onRelease()) {
                        isRefreshing = true
                        onRefreshListener.onRefresh()
                    }
                }
            }
        }
        // Events always go on to RecyclerView so normal scrolling keeps working.
        return super.onTouchEvent(e)
    }

    private fun isOnTop(): Boolean {
        // The list counts as at the top while the header view is attached to a parent.
        return (refreshHeader.getHeaderView().parent != null)
    }

    /**
     * Does nothing unless a refresh is in progress.
     */
    fun refreshComplete() {
        if (isRefreshing) {
            isRefreshing = false
            refreshHeader.refreshComplete()
        }
    }

    /**
     * 刷新监听
     */
    fun setOnRefreshListener(listener: OnRefreshListener) {
        onRefreshListener = listener
    }

    /**
     * PullRefreshRecyclerView中使用的刷新监听
     */
    interface OnRefreshListener {

        fun onRefresh()

    }

}
