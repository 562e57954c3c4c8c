/*
 * Mirrors its children left to right while drawing. setReverse turns this on and off, but once
 * setAllReverse has run, the flag stays at its frontCamera argument and setReverse is ignored.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * 水平翻转的RelativeLayout
 */
class ReverseRelativeLayout : RelativeLayout {

    private var allReverse = false
    private var isReverse = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    fun setAllReverse(frontCamera: Boolean, needInvalidate: Boolean = false) {
        allReverse = true
        isReverse = frontCamera
        if (needInvalidate) {
            invalidate()
        }
    }

    fun setReverse(isReverse: Boolean) {
        if (allReverse) return
        this.isReverse = isReverse
        invalidate()
    }

    /**
     * Scaling x by -1 around the centre draws a child at x=10 in a 200-pixel-wide layout at x=190.
     * The layout's own background is drawn before this step and is not mirrored.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        if (isReverse) {
            canvas?.scale(
                -1f,
                1f,
                width / 2f,
                height / 2f
            )
        }
        super.dispatchDraw(canvas)
    }
}
