/*
 * View helpers for the SDK's UI: setting title and content text, visibility and click state,
 * toasts, and timed animations. setScaleAnim resizes a RelativeLayout through
 * LayoutPropertyEvaluator over 300 ms. The two setScrollAnim overloads turn 0..100 percentages
 * into a PDF offset or a WebView scroll position using normalize2Float. The @JvmName top-level
 * wrappers expose the extensions to Java callers.
 */
package com.evletix.life.tpsl_sdk.extensions

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.record.anim.LayoutProperty
import com.evletix.life.tpsl_sdk.record.anim.LayoutPropertyEvaluator
import com.evletix.life.tpsl_sdk.utils.withContextUI
import com.github.barteksc.pdfviewer.PDFView

/**
 * Each of these properties is a single LayoutParams instance shared by every caller that passes
 * it.
 */
val MATCH_PARENT = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
val WRAP_CONTENT = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)


fun View.setItem(title: String?, content: String?){
    val titleView = findViewById<TextView>(R.id.tv_title_tpsl)
    val contentView = findViewById<TextView>(R.id.tv_content_tpsl)
    // If either id is missing from this view, neither text is set.
    if (titleView != null && contentView != null) {
        titleView.text = title
        contentView.text = content
    }
}

@JvmName("setClickStateOf")
fun setClickState(view: View, click: Boolean) = view.setClickState(click)

fun View.setClickState(click: Boolean) {
    // Selection state and clickability always change together.
    this.isSelected = click
    this.isClickable = click
}

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

suspend fun showToastOnUi(context: Context, message: String) {
    // The toast is wrapped in withContextUI, so the caller suspends until that block completes.
    withContextUI {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

@JvmName("setScaleAnimOf")
fun setScaleAnim(layout: RelativeLayout, startWidth: Int, endWidth: Int, startHeight: Int, endHeight: Int) = layout.setScaleAnim(startWidth, endWidth, startHeight, endHeight)

fun RelativeLayout.setScaleAnim(startWidth: Int, endWidth: Int, startHeight: Int, endHeight: Int) {
    val animator = ValueAnimator.ofObject(
        LayoutPropertyEvaluator(),
        LayoutProperty(startWidth, startHeight),
        LayoutProperty(endWidth, endHeight)
    )
    animator.duration = 300L
    animator.interpolator = AccelerateDecelerateInterpolator()
    animator.repeatCount = 0
    animator.addUpdateListener { animation ->
        val layoutProperty = animation.animatedValue as LayoutProperty
        // Every frame replaces the layout params with fresh ones pinned to the parent's right
        // edge, so any earlier rules or margins are dropped.
        val params = RelativeLayout.LayoutParams(layoutProperty.width, layoutProperty.height)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        this.layoutParams = params
    }
    animator.start()
}

fun RelativeLayout.setScaleAnim(startWidth: Int, endWidth: Int, startHeight: Int, endHeight: Int, listener: ValueAnimator.AnimatorUpdateListener) {
    val animator = ValueAnimator.ofObject(
        LayoutPropertyEvaluator(),
        LayoutProperty(startWidth, startHeight),
        LayoutProperty(endWidth, endHeight)
    )
    animator.duration = 300L
    animator.interpolator = AccelerateDecelerateInterpolator()
    animator.repeatCount = 0
    // Unlike the overload above, this one never sets layoutParams itself, so the listener must
    // apply each animated LayoutProperty.
    animator.addUpdateListener(listener)
    animator.start()
}

@JvmName("bringToFrontWithVisibilityOf")
fun bringToFrontWithVisibility(view: View, show: Boolean = true) = view.bringToFrontWithVisibility(show)

fun View.bringToFrontWithVisibility(show: Boolean = true) {
    if (show) {
        this.visibility = View.VISIBLE
        this.bringToFront()
    } else {
        // GONE rather than INVISIBLE, so the view also gives up its layout space.
        this.visibility = View.GONE
    }
}

@JvmName("showVisibilityOf")
fun showVisibility(view: View, show: Boolean = true) = view.showVisibility(show)

fun View.showVisibility(show: Boolean = true) {
    this.visibility = if (show) View.VISIBLE else View.GONE
}

fun TextView.showWithCondition(condition: Boolean, content: String? = null, needBring2Front: Boolean = false) {
    // Acts only when the view is not yet visible, so text on a visible view is not replaced; a
    // false condition does not hide it.
    if (condition && this.visibility != View.VISIBLE) {
        showVisibility(true)
        if (needBring2Front) {
            bringToFront()
        }
        content?.run {
            setText(this)
        }
    }
}

fun ViewGroup.addItemView(view: View) {
    // Children fill the parent's width and wrap their content height.
    val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    this.addView(view, layoutParams)
}

fun PDFView.setScrollAnim(startOffset: Int, endOffset: Int, animDuration: Long = 1000L) {
    // positionOffset takes a 0..1 fraction, so a start of 30 and an end of 80 animate from 0.3 to
    // 0.8 over the default 1000 ms.
    val animator = ValueAnimator.ofFloat(startOffset.normalize2Float(), endOffset.normalize2Float())
    animator.duration = animDuration
    animator.repeatCount = 0
    animator.interpolator = AccelerateDecelerateInterpolator()
    animator.addUpdateListener {
        this.positionOffset = it.animatedValue as Float
    }
    animator.start()
}

fun WebView.setScrollAnim(startOffset: Int, endOffset: Int, animDuration: Long = 1000L) {
    // Percentages scale by contentHeight times the page scale (view pixels), read once at start: 50 of 2000 gives scrollY 1000.
    val animator = ValueAnimator.ofInt((startOffset.normalize2Float() * this.contentHeight * scale).toInt()
            , (endOffset.normalize2Float() * this.contentHeight * scale).toInt())
    animator.duration = animDuration
    animator.repeatCount = 0
    animator.interpolator = AccelerateDecelerateInterpolator()
    animator.addUpdateListener {
        // The scroll position is written directly on every frame, so a user's scrolling during the
        // animation is overridden.
        this.scrollY = it.animatedValue as Int
    }
    animator.start()
}
