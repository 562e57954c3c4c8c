/*
 * Reports horizontal drag steps on a TextureView to an OnScrollListener while allowScroll is true.
 * The handling and the log tag are the same as in ScrollSurfaceView. Each down resets the step to
 * 0, each move sends the x distance from the previous event, and up sends the latest step before
 * clearing the stored position.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.TextureView

class ScrollTextureView : TextureView {

    private var lastX = 0F
    private var lastY = 0F
    private var sumX = 0F
    private var allowScroll = true
    private var onScrollListener: OnScrollListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (allowScroll) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                    sumX = 0f
                    Log.d("scroll_surfaceview", "lastX = $lastX, lastY = $lastY" )
                }
                MotionEvent.ACTION_MOVE -> {
                    val currentX = event.rawX
                    val currentY = event.rawY
                    // Example: after a down at rawX 50, moves to 80 and then 70 send 30 and -10.
                    // rawX is in screen coordinates, so moving the view during a gesture does not
                    // shift the values.
                    sumX = currentX - lastX
                    lastX = event.rawX
                    lastY = event.rawY
                    Log.d("scroll_surfaceview", "sumX = $sumX")
                    onScrollListener?.onMove(sumX)
                }
                MotionEvent.ACTION_UP -> {
                    lastX = 0F
                    lastY = 0F
                    // lastX and lastY return to 0, but sumX is kept. A tap with no move therefore
                    // reports the 0 set at down.
                    onScrollListener?.onRelease(sumX)
                }
            }
        }
        // The base class always receives the event, whether or not allowScroll is set.
        return super.onTouchEvent(event)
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
