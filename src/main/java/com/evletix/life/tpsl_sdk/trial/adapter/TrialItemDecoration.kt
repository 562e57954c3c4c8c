/*
 * Adds a 15dp margin on both sides of every row and 15dp above each row except the first. This
 * leaves 15dp gaps between rows and none at the top of the list. Sizes are turned into pixels with
 * DisplayUtils.dip2px.
 */
package com.evletix.life.tpsl_sdk.trial.adapter

import android.content.Context
import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class TrialItemDecoration(private val context: Context) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect?,
        itemPosition: Int,
        parent: RecyclerView?
    ) {
        super.getItemOffsets(outRect, itemPosition, parent)
        outRect?.left = DisplayUtils.dip2px(context, 15f)
        outRect?.right = DisplayUtils.dip2px(context, 15f)
        // The first row gets no top offset, so the list starts flush with its top edge.
        if (itemPosition == 0) {
            outRect?.top = 0
        } else {
            outRect?.top = DisplayUtils.dip2px(context, 15f)
        }
    }
}
