/*
 * Adds spacing around the item rows of the check-result list and leaves the header row without
 * extra offsets. It asks the adapter for each position's view type, so it must be given the
 * adapter the RecyclerView uses.
 */
package com.evletix.life.tpsl_sdk.rectify.adapter

import android.content.Context
import android.graphics.Rect

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class RectifyCheckResultDecoration(private val context: Context, private val adapter: RectifyCheckResultAdapter)
    : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect?, itemPosition: Int, parent: RecyclerView?) {
        super.getItemOffsets(outRect, itemPosition, parent)
        when (adapter.getItemViewType(itemPosition)) {
            RectifyCheckResultAdapter.TYPE_ITEM -> {
                // Offsets are converted from dp to pixels so the spacing looks the same on any
                // screen density.
                outRect?.left = DisplayUtils.dip2px(context, 15f)
                outRect?.right = DisplayUtils.dip2px(context, 15f)
                outRect?.top = DisplayUtils.dip2px(context, 10f)
                // Extra space below the last item
                if (itemPosition == adapter.itemCount - 1) {
                    outRect?.bottom = DisplayUtils.dip2px(context, 50f)
                }
            }
        }
    }
}
