/*
 * Draws a camera overlay that dims the whole view except a centered 1.6:1 frame, marks the frame's
 * corners, and draws a close icon at the top-left, a shutter icon right of the frame and a tip
 * line below it. onSizeChanged derives the frame and shutter rectangles from the view size, and
 * onDraw and onTouchEvent read them, so a size pass must come before either. A touch-down inside
 * the close or shutter area runs the lambda set through setOnCloseListener or
 * setOnTakePicListener.
 */
package com.evletix.life.tpsl_sdk.photograph

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class IDPhotographyView : View {

    private lateinit var paint: Paint

    private lateinit var textPaint: TextPaint

    private lateinit var linePaint: Paint

    private var tips = ""

    /**
     * Stroke width for the corner marks; onDraw shifts each mark by half of it so the stroke sits
     * just inside the frame edge.
     */
    private val lineWidth = DisplayUtils.dip2px(getContext(), 4F).toFloat()

    private val lineLengthHorizontal = DisplayUtils.dip2px(getContext(), 40F).toFloat()

    private val lineLengthVertical = DisplayUtils.dip2px(getContext(), 20F).toFloat()

    private var textWidth: Float = 0.0F

    /**
     * Fixed 48dp square at the view origin, used both to draw the close icon and as its touch
     * area.
     */
    private val closeRect = Rect(
        0, 0, DisplayUtils.dip2px(getContext(), 48F),
        DisplayUtils.dip2px(getContext(), 48F)
    )

    private lateinit var rect: Rect

    private lateinit var takePicRect: Rect

    private lateinit var onCloseClickListener: () -> Unit

    private lateinit var onTakePicClickListener: () -> Unit

    constructor(context: Context, tips: String) : super(context) {
        this.tips = tips
        init()
    }

    constructor(context: Context, tips: String, attributeSet: AttributeSet) : super(
        context,
        attributeSet
    ) {
        this.tips = tips
        init()
    }

    private fun init() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#FFFFFF")
            textSize = DisplayUtils.dip2px(getContext(), 18F).toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }

        linePaint = (Paint(Paint.ANTI_ALIAS_FLAG)).apply {
            style = Paint.Style.FILL_AND_STROKE
            color = Color.parseColor("#FFFFFF")
            strokeWidth = lineWidth
        }

        // Measured once, so the tip's centering in onDraw assumes tips does not change afterwards.
        textWidth = textPaint.measureText(tips)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Example: w=1920, h=1080 gives rectHeight 648, rectWidth 1036, margin 442, marginTop 216,
        // so rect is (442, 216, 1478, 864); when rectWidth exceeds w, margin goes negative and the
        // frame spans past both sides.
        val rectHeight = (h * 0.6).toInt()
        val rectWidth = (rectHeight * 1.6).toInt()
        val margin = (w - rectWidth) / 2
        val marginTop = (h - rectHeight) / 2
        rect = Rect(margin, marginTop, w - margin, h - marginTop)

        // A 75dp by 80dp area starting 15dp right of the frame and centered vertically on the
        // view.
        takePicRect = Rect(
            rect.right + DisplayUtils.dip2px(
                getContext(),
                15F
            ),
            h / 2 - DisplayUtils.dip2px(getContext(), 40F),
            rect.right + DisplayUtils.dip2px(
                getContext(),
                90F
            ),
            h / 2 + DisplayUtils.dip2px(getContext(), 40F)
        )
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()

        //背景
        canvas.drawColor(Color.parseColor("#cc000000"))

        // CLEAR sets the frame's pixels to transparent over the dim fill, leaving the frame area
        // see-through.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        //绘制边框透出区域
        canvas.drawRect(rect, paint)
        // Reset because the same paint draws the icons below; left on CLEAR, they would erase
        // pixels instead of drawing.
        paint.xfermode = null

        canvas.restore()

        //绘制关闭按钮
        val bitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.icon_photo_close_tpsl)

        canvas.drawBitmap(bitmap, null, closeRect, paint)

        //绘制边框兼边角
        val top = rect.top.toFloat()
        val left = rect.left.toFloat()
        val right = rect.right.toFloat()
        val bottom = rect.bottom.toFloat()
        // Lines come in pairs per corner (top-left, bottom-left, top-right, bottom-right): a 40dp
        // horizontal arm and a 20dp vertical arm meeting at the frame corner.
        canvas.drawLine(left, top + lineWidth / 2, left + lineLengthHorizontal, top + lineWidth / 2, linePaint)
        canvas.drawLine(left + lineWidth / 2, top, left + lineWidth / 2, top + lineLengthVertical, linePaint)
        canvas.drawLine(left, bottom - lineWidth / 2, left + lineLengthHorizontal, bottom - lineWidth / 2, linePaint)
        canvas.drawLine(left + lineWidth / 2, bottom - lineLengthVertical, left + lineWidth / 2, bottom, linePaint)
        canvas.drawLine(right - lineLengthHorizontal, top + lineWidth / 2, right, top + lineWidth / 2, linePaint)
        canvas.drawLine(right - lineWidth / 2, top, right - lineWidth / 2, top + lineLengthVertical, linePaint)
        canvas.drawLine(right - lineLengthHorizontal, bottom - lineWidth / 2, right, bottom - lineWidth / 2, linePaint)
        canvas.drawLine(right - lineWidth / 2, bottom - lineLengthVertical, right - lineWidth / 2, bottom, linePaint)

        //绘制开始拍照
        val takePicBitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.icon_take_photo_tpsl)
        canvas.drawBitmap(takePicBitmap, null, takePicRect, paint)

        //绘制提示
        canvas.drawText(tips, width / 2 - textWidth / 2, (rect.bottom + DisplayUtils.dip2px(getContext(), 25F)).toFloat(), textPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()
        // Only the down event is checked, and close is tested first, so a point in both areas
        // fires only the close listener.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (withInArea(x, y, closeRect)) {
                    onCloseClickListener.invoke()
                } else if (withInArea(x, y, takePicRect)) {
                    onTakePicClickListener.invoke()
                }
            }
        }

        return super.onTouchEvent(event)
    }

    private fun withInArea(x: Int, y: Int, rect: Rect): Boolean {
        // Both ranges are inclusive, so points on the right and bottom edges count as inside,
        // unlike Rect.contains.
        return x in rect.left..rect.right && y in rect.top..rect.bottom
    }

    /**
     * Must be called before the first tap in closeRect; otherwise reading the lateinit property
     * throws UninitializedPropertyAccessException.
     */
    fun setOnCloseListener(listener: () -> Unit) {
        this.onCloseClickListener = listener
    }

    /**
     * Same precondition as the close listener, for taps in takePicRect.
     */
    fun setOnTakePicListener(listener: () -> Unit) {
        this.onTakePicClickListener = listener
    }
}
