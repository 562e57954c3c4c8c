/*
 * Draws a darkened overlay across the whole view with a transparent window in the middle, white
 * corner brackets around that window, and a bold white tip text under it. Both constructors fix
 * the stroke and arm sizes and the tip, then call init, which builds the three paints once. The
 * window rectangle is recomputed in onSizeChanged from the view's own size, and onDraw reads it
 * each frame. onDraw therefore needs at least one size change to have run first.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class TitleMaskView : View {
    private var tips: String
    private val lineWidth: Float
    private val lineLengthHorizontal: Float
    private val lineLengthVertical: Float

    /**
     * The three dimensions are assigned before init() because init copies lineWidth into
     * linePaint's stroke width.
     */
    constructor(context: Context, tips: String) : super(context) {
        lineWidth = DisplayUtils.dip2px(context, 4f).toFloat()
        lineLengthHorizontal = DisplayUtils.dip2px(context, 40f).toFloat()
        lineLengthVertical = DisplayUtils.dip2px(context, 20f).toFloat()
        this.tips = tips
        init()
    }

    constructor(context: Context, tips: String, attributeSet: AttributeSet) : super(context, attributeSet) {
        lineWidth = DisplayUtils.dip2px(context, 4f).toFloat()
        lineLengthHorizontal = DisplayUtils.dip2px(context, 40f).toFloat()
        lineLengthVertical = DisplayUtils.dip2px(context, 20f).toFloat()
        this.tips = tips
        init()
    }

    private lateinit var linePaint: Paint
    private lateinit var paint: Paint
    private lateinit var textPaint: TextPaint
    /**
     * Assigned only in onSizeChanged, so drawing relies on the view having been given a size
     * first.
     */
    private lateinit var rect: Rect

    private fun init() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL

        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.style = Paint.Style.FILL
        textPaint.color = Color.parseColor("#FFFFFF")
        textPaint.textSize = DisplayUtils.dip2px(context, 18f).toFloat()
        textPaint.typeface = Typeface.DEFAULT_BOLD

        linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // With this style and strokeWidth set to lineWidth, each drawLine call produces a bar
        // lineWidth thick, centred on the given line.
        linePaint.style = Paint.Style.FILL_AND_STROKE
        linePaint.color = Color.parseColor("#FFFFFF")
        linePaint.strokeWidth = lineWidth
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Centered window with a 6:1 aspect ratio, a quarter of the view's height tall
        val rectH = h / 4
        // The width follows from the height rather than from w, so a wide enough window can exceed
        // the view. For example, w=1920 and h=1080 give rectH=270, rectW=1620, horizontal padding
        // 150 and vertical padding 405.
        val rectW = rectH * 6
        val paddingHorizontal = (w - rectW) / 2
        val paddingVertical = (h - rectH) / 2
        // Right and bottom reuse the same integer padding, so the window stays symmetric. With the
        // numbers above it becomes (150, 405, 1770, 675).
        rect = Rect(paddingHorizontal, paddingVertical, w - paddingHorizontal, h - paddingVertical)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Dim the whole view, then punch a transparent hole for the window
        canvas.save()
        canvas.drawColor(Color.parseColor("#cc000000"))
        // CLEAR mode sets the covered pixels to fully transparent, removing the dim fill inside
        // rect. The mode is reset to null right after, so later draws with paint blend normally.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas.drawRect(rect, paint)
        paint.xfermode = null
        canvas.restore()
        val left = rect.left.toFloat()
        val top = rect.top.toFloat()
        val right = rect.right.toFloat()
        val bottom = rect.bottom.toFloat()

        // Corner brackets around the window
        val half = lineWidth / 2
        // Each bracket line is offset inward by half the stroke width, so the whole stroke stays
        // inside rect. For example, a 12px stroke on the top edge is drawn at top+6 and covers top
        // to top+12. Every corner gets a horizontal arm and a vertical arm.
        canvas.drawLine(left, top + half, left + lineLengthHorizontal, top + half, linePaint)
        canvas.drawLine(left + half, top, left + half, top + lineLengthVertical, linePaint)

        canvas.drawLine(left, bottom - half, left + lineLengthHorizontal, bottom - half, linePaint)
        canvas.drawLine(left + half, bottom - lineLengthVertical, left + half, bottom, linePaint)

        canvas.drawLine(right - lineLengthHorizontal, top + half, right, top + half, linePaint)
        canvas.drawLine(right - half, top, right - half, top + lineLengthVertical, linePaint)

        canvas.drawLine(right - lineLengthHorizontal, bottom - half, right, bottom - half, linePaint)
        canvas.drawLine(right - half, bottom - lineLengthVertical, right - half, bottom, linePaint)

        // Tip text below the window
        canvas.translate(rect.left.toFloat(), (rect.bottom + DisplayUtils.dip2px(context, 20f)).toFloat())
        // A new StaticLayout is built on every draw. Wrapping uses the full canvas width measured
        // from rect.left, so wrapped lines can extend past the window's right edge.
        StaticLayout(tips, textPaint, canvas.width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).draw(canvas)
    }
}
