/*
 * Draws one solid horizontal line along the top edge of the view, from x 0 to lineWidth, using the
 * length and colour from the LineView styleable attributes. All constructors delegate to the
 * three-argument one, so the paint exists before onDraw runs.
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

class LineView : View {

    private lateinit var linePaint:Paint

    //线条宽度
    private var lineWidth = 180.0F
    private var lineColor = Color.parseColor("#2B75FF")

    constructor(context: Context,attributeSet: AttributeSet?,defStyleAttr:Int):super(context,attributeSet,defStyleAttr){
        init(attributeSet)
    }
    constructor(context: Context):this(context,null)
    constructor(context: Context,attributeSet: AttributeSet?):this(context,attributeSet,0)

    private fun init(attributeSet:AttributeSet?){

        val typedArray = context.obtainStyledAttributes(attributeSet,R.styleable.LineView)
        lineWidth = typedArray.getDimension(
            R.styleable.LineView_lineWidth,
            DisplayUtils.dip2px(context, 60.0F).toFloat()
        )
        // The default matches the field's initial colour, so an unset attribute keeps #2B75FF.
        lineColor = typedArray.getColor(R.styleable.LineView_lineColor, Color.parseColor("#2B75FF"))

        typedArray.recycle()

        linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL_AND_STROKE //描边
            color = lineColor
            // The thickness is fixed at 1 dp.
            strokeWidth = DisplayUtils.dip2px(context,1.0F).toFloat() //线条宽度
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.drawLine(0F,0F,lineWidth,0F,linePaint)
    }
}
