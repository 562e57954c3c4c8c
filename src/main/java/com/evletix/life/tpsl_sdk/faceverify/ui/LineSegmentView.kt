/*
 * Draws a horizontal dashed line of lineCount equal segments along the top edge. Segment length,
 * gap, colour and count come from the LineSegmentView styleable attributes. All constructors
 * funnel into the three-argument one, so init reads the attributes once and builds the paint
 * before any onDraw.
 */
package com.evletix.life.tpsl_sdk.faceverify.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

/**
 * 直线段
 * **/
class LineSegmentView : View {

    private lateinit var linePaint:Paint

    private var xOffset:Float = 0.0F

    //线条宽度
    private var lineWidth = 12f
    private var lineColor = Color.parseColor("#9E9E9E")

    //线条数量
    private var lineCount = 13
    //线段间距
    private var gapWidth = 3f

    constructor(context: Context,attributeSet: AttributeSet?,defStyleAttr:Int):super(context,attributeSet,defStyleAttr){
        init(attributeSet)
    }
    constructor(context: Context):this(context,null)
    constructor(context: Context,attributeSet: AttributeSet?):this(context,attributeSet,0)

    private fun init(attributeSet:AttributeSet?){

        // With a null attributeSet, every getter below returns its default.
        val typedArray = context.obtainStyledAttributes(attributeSet,R.styleable.LineSegmentView)
        lineWidth = typedArray.getDimension(
            R.styleable.LineSegmentView_lineWidth,
            DisplayUtils.dip2px(context, 4.0F).toFloat()
        )

        lineColor = typedArray.getColor(
            R.styleable.LineSegmentView_lineColor,
            context.resources.getColor(R.color.footer_text_color_tpsl)
        )

        // Only the count keeps its field value, 13, as the default.
        lineCount = typedArray.getInt(R.styleable.LineSegmentView_lineCount, lineCount)

        gapWidth = typedArray.getDimension(
            R.styleable.LineSegmentView_gapWidth,
            DisplayUtils.dip2px(context, 1.0F).toFloat()
        )

        typedArray.recycle()

        linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL_AND_STROKE //描边
            color = lineColor //画笔颜色
            // The stroke thickness is fixed at 1 dp, whatever the lineWidth attribute says.
            strokeWidth = DisplayUtils.dip2px(context,1.0F).toFloat() //线条宽度
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // 每次重绘都从左侧开始
        xOffset = 0F

        // The loop draws lineCount - 1 segments, each followed by a gap. For lineCount 1 or less
        // the range is empty, and only the single segment below is drawn. For example, 13 segments
        // of 8 px with 2 px gaps span 13 * 8 + 12 * 2 = 128 px.
        for (i in 1 .. lineCount - 1) {
            canvas?.drawLine(xOffset, 0F, xOffset + lineWidth, 0F, linePaint)
            xOffset += lineWidth + gapWidth
        }

        // The last segment is drawn after the loop, so gaps appear only between segments.
        canvas?.drawLine(
            xOffset, 0F,
            xOffset + lineWidth, 0F, linePaint
        )
    }
}
