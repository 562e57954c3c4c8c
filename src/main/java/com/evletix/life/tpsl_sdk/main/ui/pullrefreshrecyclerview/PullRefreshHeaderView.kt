/*
 * Implements a pull-to-refresh header whose visible part is the inflated content view, with that
 * view's height driven directly by finger movement. Construction inflates the content at zero
 * height and measures its natural height once. onMove grows or shrinks the content; onRelease
 * either settles at the full height or collapses; refreshComplete collapses it after a short
 * delay. Every height change goes through the content view's layout params, which getVisibleHeight
 * also reads.
 */
package com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R

/**
 * 下拉HeaderView
 * */
class PullRefreshHeaderView : LinearLayout , IPullRefreshHeader{

    private lateinit var itemView : View

    /**
     * headerView的实际高度
     * */
    private var measureHeight = 0

    constructor(context: Context) : this(context,null)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context,attributeSet,0)
    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr){
        init()
    }

    private fun init() {
        this.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        this.setPadding(0,0,0,0)
        this.itemView = LayoutInflater.from(context).inflate(R.layout.layout_header_view_tpsl,this,false)
        // Added with zero height so the header starts fully collapsed.
        this.addView(this.itemView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0
        ) )
        val textContent = findViewById<TextView>(R.id.tv_content_tpsl)
        textContent.text = Html.fromHtml("查询中，展示<font color='#FF4100'>最近3个月</font>的双录单和保全单")
        // Measuring with unspecified specs gives the content's natural height, which onRelease
        // uses as its threshold and as the height to settle at.
        itemView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        measureHeight = itemView.measuredHeight
    }

    /**
     * @param offset y方向移动的距离
     * @param sumOffset 手指滑动的总的距离
     * */
    override fun onMove(offset: Float, sumOffset: Float) {
        // Only a downward pull can open a collapsed header; once visible, it follows both
        // directions. Example: visible 40 with offset -60 gives max(0, -20) = 0.
        if(getVisibleHeight() >0 || offset > 0){
            setHeight(maxOf(0, (getVisibleHeight() + offset).toInt()))
        }
    }

    override fun onRelease(): Boolean {
        // The header must be pulled strictly past its natural height; reaching exactly that height
        // still collapses and returns false.
        return if(getVisibleHeight() > measureHeight){
            smoothScrollTo(measureHeight)
            true
        }else{
            smoothScrollTo(0)
            false
        }
    }

    override fun refreshComplete() {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        Handler().postDelayed({
            smoothScrollTo(0)
        },200L)
    }

    override fun getHeaderView(): View = this

    override fun getVisibleHeight(): Int{
        return this.itemView.layoutParams.height
    }

    private fun setHeight(height : Int){
        val params = itemView.layoutParams
        params.width = LayoutParams.MATCH_PARENT
        params.height = height
        itemView.layoutParams = params
    }

    /**
     * 平滑滚动
     * @param value 目标值
     * */
    private fun smoothScrollTo(value : Int) {
        // Animates from the current height to the target over 300 ms, setting the content height
        // on each frame.
        val animator = ValueAnimator.ofInt(getVisibleHeight(),value)
        animator.duration = 300L
        animator.repeatCount = 0
        animator.addUpdateListener {
            setHeight(it.animatedValue as Int)
        }
        animator.start()
    }

}
