/*
 * Sets vertical spacing for RecyclerView items according to the adapter's view type. Items of type
 * 2 get 15 dp above and below. Otherwise the first item gets 20 dp above and every later item gets
 * 15 dp above.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.content.Context
import android.graphics.Rect

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.record.adapter.PreviewResultAdapter
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class PreviewResultItemDecoration (private val context: Context, private val adapter: PreviewResultAdapter) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect?,
        itemPosition: Int,
        parent: RecyclerView?
    ) {
        super.getItemOffsets(outRect, itemPosition, parent)
        val type = adapter.getItemViewType(itemPosition)

        // Type 2 is checked first, so a type 2 item at position 0 gets 15 dp and not 20 dp.
        if (type == 2) {
            outRect?.top = DisplayUtils.dip2px(context, 15f)
            outRect?.bottom = DisplayUtils.dip2px(context, 15f)
        } else if (itemPosition == 0) {
            outRect?.top = DisplayUtils.dip2px(context, 20f)
        } else {
            outRect?.top = DisplayUtils.dip2px(context, 15f)
        }
    }
}
