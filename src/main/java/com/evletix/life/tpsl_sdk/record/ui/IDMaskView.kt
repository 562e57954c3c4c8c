/*
 * Dims the whole view with a translucent dark fill, cuts a clear rectangular window in the middle,
 * draws white corner brackets on the window's corners and wraps the tips text below it.
 * onSizeChanged computes the window rectangle from the view size, and onDraw reads it, so drawing
 * relies on a size pass having happened first. Both constructors set tips before calling init,
 * which builds the fill, text and bracket paints once for reuse in every draw.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.annotation.SuppressLint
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

class IDMaskView : View{

    constructor(context: Context, tips: String) : super(context){
        this.tips = tips
        init()
    }

    constructor(context: Context, tips: String, attributeSet: AttributeSet) : super(context, attributeSet){
        this.tips = tips
        init()
    }

    private lateinit var paint: Paint

    private lateinit var textPaint: TextPaint

    private lateinit var linePaint: Paint

    /**
     * Bracket stroke thickness; onDraw insets each bracket by half of it so the stroke stays
     * inside the window edge.
     */
    private val lineWidth: Float = DisplayUtils.dip2px(context, 4.0f).toFloat()

    private val lineLengthHorizontal: Float = DisplayUtils.dip2px(context, 40.0f).toFloat()

    private val lineLengthVertical: Float = DisplayUtils.dip2px(context, 20.0f).toFloat()

    private lateinit var tips: String

    private fun init() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL

        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.style = Paint.Style.FILL
        textPaint.color = Color.parseColor("#FFFFFF")
        textPaint.textSize = DisplayUtils.dip2px(context, 16.0f).toFloat()
        textPaint.typeface = Typeface.DEFAULT_BOLD

        linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        linePaint.style = Paint.Style.FILL_AND_STROKE
        linePaint.color = Color.parseColor("#FFFFFF")
        linePaint.strokeWidth = lineWidth
    }

    private lateinit var rect: Rect

    @SuppressLint("SuspiciousIndentation", "DrawAllocation")
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The window is half the view height tall with a 1.6 width-to-height ratio, centred; for
        // w=1080, h=1920 it is 960 tall and 1536 wide, giving left=-228, top=480, right=1308,
        // bottom=1440, so on a narrow portrait view it extends past both sides.
        val rectHeight = h / 2
        val rectWidth = (rectHeight * 1.6).toInt()
        val left = (w - rectWidth) / 2
        val top = (h - rectHeight) / 2
        // Right and bottom mirror left and top, so the window stays centred even when the integer
        // divisions above round down.
        val right = w - left
        val bottom = h - top
        rect = Rect(left, top, right, bottom)
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // A software layer lets the CLEAR transfer mode below erase the dim fill to transparent
        // inside the window, exposing whatever lies behind this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        canvas.save()
        canvas.drawColor(Color.parseColor("#2b000000"))
        // CLEAR zeroes every pixel under rect; the mode is reset afterwards so later drawing with
        // this paint is not also erased.
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.CLEAR))
        canvas.drawRect(rect, paint)
        paint.setXfermode(null)
        canvas.restore()

        val lineLeft = rect.left.toFloat()

        val lineTop = rect.top.toFloat()

        val lineRight = rect.right.toFloat()

        val lineBottom = rect.bottom.toFloat()

        // A stroke is centred on its line, so offsetting each bracket line by half the width puts
        // the stroke's outer edge exactly on the window edge.
        val b = lineWidth / 2

        //左上
        canvas.drawLine(lineLeft, lineTop + b, lineLeft + lineLengthHorizontal, lineTop + b, linePaint)
        canvas.drawLine(lineLeft + b, lineTop, lineLeft + b, lineTop + lineLengthVertical, linePaint)

        //左下
        canvas.drawLine(lineLeft, lineBottom - b, lineLeft + lineLengthHorizontal, lineBottom - b, linePaint)
        canvas.drawLine(lineLeft + b, lineBottom - lineLengthVertical, lineLeft + b, lineBottom, linePaint)

        //右上
        canvas.drawLine(lineRight - lineLengthHorizontal, lineTop + b, lineRight, lineTop + b, linePaint)
        canvas.drawLine(lineRight - b, lineTop, lineRight - b, lineTop + lineLengthVertical, linePaint)

        //右下
        canvas.drawLine(lineRight - lineLengthHorizontal, lineBottom - b, lineRight, lineBottom - b, linePaint)
        canvas.drawLine(lineRight - b, lineBottom - lineLengthVertical, lineRight - b, lineBottom, linePaint)


        // Text wraps at the window width plus 100dp, so lines may run past the window's right
        // edge; it is drawn after translating the canvas to the window's bottom-left corner plus
        // 5dp down.
        val layout = StaticLayout(
            tips,
            textPaint,
            (rect.right - rect.left) + DisplayUtils.dip2px(context, 100.0f),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
        canvas.translate(rect.left.toFloat(), (rect.bottom + DisplayUtils.dip2px(context,5.0f)).toFloat())
        layout.draw(canvas)

    }

}
