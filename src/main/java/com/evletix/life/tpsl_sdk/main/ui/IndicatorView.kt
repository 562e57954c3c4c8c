/*
 * Draws a horizontal bar with round caps, centred on a movable x offset and placed halfway down
 * the view, and can animate that offset. Width, thickness and colour come from styled attributes
 * when the view is built, and the paint is made from them once. setOffset and setAnimation move
 * the bar, and each change calls invalidate so the view redraws.
 */
package com.evletix.life.tpsl_sdk.main.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.evletix.life.tpsl_sdk.R

class IndicatorView : View {

    /**
     * Full bar length in pixels, and the bar spans offset minus half of it to offset plus half of
     * it.
     */
    private var indicatorWidth: Float = 120.0F

    /**
     * Used as the paint stroke width, so this is the bar thickness.
     */
    private var indicatorHeight: Float = 18.0F

    private var indicatorColor: Int = Color.parseColor("#1FC3F9")

    /**
     * Centre x of the bar. At the start value 0 with width 120, the line runs from -60 to 60, so
     * only its right half is visible.
     */
    private var offset: Float = 0.0F

    private lateinit var paint: Paint

    /**
     * JvmOverloads generates the one, two and three argument constructors, which covers both code
     * and XML inflation.
     */
    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attributeSet, defStyleAttr) {
        init(context, attributeSet)
    }

    private fun init(context: Context, attributeSet: AttributeSet?) {
        // The attribute array must be recycled once it has been read, which happens below.
        val array = context.obtainStyledAttributes(attributeSet, R.styleable.IndicatorView)

        // 线条最大长度
        indicatorWidth = array.getDimension(R.styleable.IndicatorView_width, 120.0F)

        // 线条粗细
        indicatorHeight = array.getDimension(R.styleable.IndicatorView_height, 18.0F)

        // 线条颜色
        indicatorColor = array.getColor(R.styleable.IndicatorView_color, Color.parseColor("#1FC3F9"))

        array.recycle()

        // The paint is built after the attributes are read so that it uses the final colour and
        // thickness.
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // 设置线条样式
            style = Paint.Style.FILL_AND_STROKE
            // 设置线条颜色
            color = indicatorColor
            // 设置线条粗细
            strokeWidth = indicatorHeight
            // 设置线条头
            strokeCap = Paint.Cap.ROUND
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.let {
            // Round caps add half the stroke width at each end, so with height 18 the drawn bar is
            // 18 px longer than indicatorWidth.
            it.drawLine(this.offset - this.indicatorWidth / 2, this.height / 2.0F, this.offset + this.indicatorWidth / 2.0F, this.height / 2.0F, paint)
        }
    }

    fun setOffset(offset: Float) {
        this.offset = offset
        invalidate()
    }

    /**
     * Moves the centre from startOffset to endOffset over 300 ms, easing in and out, and each
     * frame goes through setOffset. Every call creates and starts its own animator.
     */
    fun setAnimation(startOffset: Float, endOffset: Float) {
        ValueAnimator.ofFloat(startOffset, endOffset).apply {
            duration = 300
            repeatCount = 0
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                setOffset(it.animatedValue as Float)
            }
            start()
        }
    }

}
