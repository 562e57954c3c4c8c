/*
 * Lets a RelativeLayout take over sideways drags from its children and report them as horizontal
 * offsets to an OnScrollListener. dispatchTouchEvent records the down before any child sees it.
 * onInterceptTouchEvent claims the gesture once the finger is more than 10px sideways from the
 * down. onTouchEvent then reports each move and the release to the listener.
 */
package com.evletix.life.tpsl_sdk.rtc.ui

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.RelativeLayout

class ScrollRelativeLayout : RelativeLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    private var allowScroll: Boolean = true
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private var mLastX: Float = 0F
    private var mLastY: Float = 0F
    private var sumX: Float = 0f
    private var onScrollListener: OnScrollListener? = null


    /**
     * Reset here because, when a child takes the down, onTouchEvent never gets ACTION_DOWN and
     * would otherwise measure its first move from a stale lastX.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            lastX = ev.rawX
            lastY = ev.rawY
            sumX = 0f
            Log.d("scroll_surfaceview", "dispatchTouchEvent: lastX = $lastX, lastY = $lastY")
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returning true on a move makes the framework cancel the child's gesture and send the rest of
     * it to onTouchEvent; for example, a down at rawX 100 is claimed at 111 but not at 108.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        var result = false
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> result =
                false
            // intercept horizontal drags wider than 10px
            MotionEvent.ACTION_MOVE -> result =
                if (Math.abs(ev.rawX - mLastX) > 10) true else false
            MotionEvent.ACTION_UP -> {}
        }
        // Stored only at the down, so the 10px test measures the distance from the down.
        if (ev?.action == MotionEvent.ACTION_DOWN) mLastX = ev.rawX
        return result
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (!allowScroll) return true
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX
                lastY = event.rawY
                sumX = 0f
                Log.d("scroll_surfaceview", "onTouchEvent lastX = $lastX, lastY = $lastY")
            }
            // sumX is only the step since the previous event, not a running total: moves at 112
            // and then 115 after a down at 100 report 12, then 3.
            MotionEvent.ACTION_MOVE -> {
                val x = event!!.rawX
                val y = event!!.rawY

                sumX = x - lastX
                lastX = event!!.rawX
                lastY = event!!.rawY
                Log.d("scroll_surfaceview", "onTouchEvent action_move: sumX = $sumX")
                onScrollListener?.onMove(sumX)
            }
            MotionEvent.ACTION_UP -> {
                lastX = 0f
                lastY = 0f
                Log.d("scroll_surfaceview", "onTouchEvent action_up: sumX = $sumX")
                // The listener gets the last move's step, or 0 if no move followed the down.
                onScrollListener?.onRelease(sumX)
            }
        }
        return true
    }

    fun setAllowScroll(allowScroll: Boolean) {
        this.allowScroll = allowScroll
    }

    fun setOnScrollListener(listener: OnScrollListener) {
        this.onScrollListener = listener
    }

    interface OnScrollListener {

        fun onMove(offset: Float)

        fun onRelease(offset: Float)
    }

}
