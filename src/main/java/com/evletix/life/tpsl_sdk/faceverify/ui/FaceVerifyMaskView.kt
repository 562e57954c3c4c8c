/*
 * Draws a translucent dark overlay with a transparent oval window at its top, which serves as a
 * face frame. init fixes the oval size once from the screen size. onSizeChanged turns that size
 * into a clip path centred on the screen width, and onDraw paints the overlay and then clears the
 * oval. getOvalHeight exposes the computed height.
 */
package com.evletix.life.tpsl_sdk.faceverify.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View

import androidx.annotation.RequiresApi

import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class FaceVerifyMaskView : View {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The cc alpha keeps whatever lies under the overlay partly visible.
     */
    private val backGroundCorlor:Int = Color.parseColor("#cc000000")
    private val bounds:RectF = RectF()
    private val clipPath:Path = Path()

    private var ovalWidth:Int = 0
    private var ovalHeight:Int = 0

    private var  screenWidth:Int = 0
    private var  screenHeight:Int = 0

    constructor(context: Context):super(context){
        init(context)
    }
    constructor(context: Context,attributeSet: AttributeSet):super(context,attributeSet){
        init(context)
    }


    private fun init(context: Context){

        screenHeight = DisplayUtils.getScreenHeight(context)
        screenWidth = DisplayUtils.getScreenWidth(context)

        //手持机下边距
        val bottomSpaceHeightAt812 = 198
        var spaceBottomHeight = DisplayUtils.dip2px(context,bottomSpaceHeightAt812.toFloat())
        //手持机头部高度
        val topSpaceHeightAt812 = 84
        var topSpaceHeight = DisplayUtils.dip2px(context,topSpaceHeightAt812.toFloat())
        //圆形取景框高度（以812为基准）
        val circleWidthAt812 = 428
        // The oval height scales with the screen height against an 812 base. For example, a 1624
        // px screen gives 428 * 1624 / 812 = 856 px. With a top space of 168 px and a bottom space
        // of 396 px, the free space is 600, so this height stands.
        ovalHeight = circleWidthAt812 * screenHeight / 812
        //圆形取景框宽度（以812为基准）
        val circleHeightAt812 = 314

        val freeSpaceHeight = screenHeight - ovalHeight - topSpaceHeight

        // When the scaled oval leaves too little room, it is shrunk to the exact leftover space.
        // For example, with a 1000 px screen, 252 top and 594 bottom, 527 leaves 221 < 594, so the
        // height becomes 154.
        if(freeSpaceHeight < spaceBottomHeight){//剩余空间不足
            ovalHeight = screenHeight  - topSpaceHeight - spaceBottomHeight
        }

        // The width keeps the 314:428 ratio with integer division. For example, a height of 856
        // gives a width of 628, and a height of 154 gives 112.
        ovalWidth = circleHeightAt812 * ovalHeight / circleWidthAt812
    }

    fun getOvalHeight():Int{
        return ovalHeight
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        bounds.set(
            0F,
            0F,
            width.toFloat(),
            height.toFloat()
        )

        // The oval is centred on the screen width rather than the view width, and its top sits at
        // y 0 of this view.
        val ovalLeft = (screenWidth - ovalWidth) / 2
        clipPath.addOval(ovalLeft.toFloat(),0F,(ovalLeft + ovalWidth).toFloat(),ovalHeight.toFloat(), Path.Direction.CW)
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    override fun onDraw(canvas: Canvas) {
        // The offscreen layer confines the clear below to this view's own pixels, so after
        // restoreToCount the oval shows whatever is drawn beneath the view.
        val saveCount = canvas.saveLayer(bounds,paint)
        // 画出背景颜色
        canvas.drawColor(backGroundCorlor)
        // 把中间的裁掉，形成透明色
        canvas.clipPath(clipPath)
        // SRC mode replaces the clipped pixels with full transparency instead of blending, which
        // is what cuts the hole.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC)
        canvas.restoreToCount(saveCount)
    }
}
