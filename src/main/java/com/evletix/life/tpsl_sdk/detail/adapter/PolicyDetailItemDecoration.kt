/*
 * Sets the spacing around each row of the detail list by its adapter position. Row 0 gets no
 * offsets. Row 1 gets a negative top offset, which pulls it up over the bottom of row 0, plus 15dp
 * on its sides and bottom. Every later row gets the same 15dp side and bottom margins but no top
 * offset.
 */
package com.evletix.life.tpsl_sdk.detail.adapter

import android.content.Context
import android.graphics.Rect

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class PolicyDetailItemDecoration(
    private val adapter: PolicyDetailAdapter,
    private val context: Context
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect?, itemPosition: Int, parent: RecyclerView?) {
        super.getItemOffsets(outRect, itemPosition, parent)
        when (itemPosition) {
            0 -> {
                // All four sides are set explicitly because a recycled Rect might carry values
                // from another position.
                outRect?.left = 0
                outRect?.right = 0
                outRect?.top = 0
                outRect?.bottom = 0
            }
            1 -> {
                // The top offset is negative, so row 1 is drawn 70dp higher and overlaps row 0.
                outRect?.top = DisplayUtils.dip2px(context, (-70).toFloat())
                outRect?.left = DisplayUtils.dip2px(context, 15F)
                outRect?.right = DisplayUtils.dip2px(context, 15F)
                outRect?.bottom = DisplayUtils.dip2px(context, 15F)
            }
            else -> {
                outRect?.top = 0
                outRect?.left = DisplayUtils.dip2px(context, 15F)
                outRect?.right = DisplayUtils.dip2px(context, 15F)
                outRect?.bottom = DisplayUtils.dip2px(context, 15F)
            }
        }
    }
}
