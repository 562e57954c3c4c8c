/*
 * A RelativeLayout row that inflates a title and content pair and sets both texts, with optional
 * overrides for the content's size and colour.
 */
package com.evletix.life.tpsl_sdk.detail.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt

import com.evletix.life.tpsl_sdk.R

class PolicyDetailSingleItemView : RelativeLayout {
    constructor(context: Context) : this(context, null)
    /**
     * The one-argument constructor delegates here, so the layout is inflated exactly once per
     * instance.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_policy_detail_single_tpsl, this, true)
    }

    /**
     * A null textSize or textColor leaves the current value in place, so an override from an
     * earlier call stays until replaced. textSize is read in sp units.
     */
    fun setProperty(title: String,
                    content: String?,
                    textSize: Float? = null,
                    @ColorInt textColor: Int? = null) {
        findViewById<TextView>(R.id.tv_title_tpsl).text = title
        findViewById<TextView>(R.id.tv_content_tpsl).apply {
            text = content
            if (null != textSize) {
                setTextSize(COMPLEX_UNIT_SP, textSize)
            }
            if (null != textColor) {
                setTextColor(textColor)
            }
        }
    }
}
