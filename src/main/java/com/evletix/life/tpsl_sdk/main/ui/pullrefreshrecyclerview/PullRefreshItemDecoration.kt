/*
 * Adds 15 dp side insets to every row except plain empty rows, 15 dp above rows from position 2
 * on, and 15 dp below the last row, using the adapter's own view types and item count.
 */
package com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview

import android.content.Context
import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class PullRefreshItemDecoration(private val context: Context,private val adapter: PullRefreshAdapter) : RecyclerView.ItemDecoration(){

    override fun getItemOffsets(outRect: Rect?, itemPosition: Int, parent: RecyclerView?) {
        // The default implementation resets outRect to zero, so any side not set below stays zero.
        super.getItemOffsets(outRect, itemPosition, parent)

        when(adapter.getItemViewType(itemPosition)){
            // Only TYPE_EMPTY returns early; error rows still get insets.
            PullRefreshAdapter.TYPE_EMPTY -> {
                return
            }
        }

        outRect?.let {
            it.left = DisplayUtils.dip2px(context,15f)
        }
        outRect?.let {
            it.right = DisplayUtils.dip2px(context,15f)
        }

        // Example: with three items, positions 2 to 4 get the top gap, and position 4, the footer,
        // also gets the bottom gap.
        if(itemPosition == 0 || itemPosition == 1){
            outRect?.let {
                it.top = 0
            }
        }else{
            outRect?.let {
                it.top = DisplayUtils.dip2px(context,15f)
            }
        }
        if(itemPosition == adapter.itemCount - 1){
            outRect?.let {
                it.bottom = DisplayUtils.dip2px(context,15f)
            }
        }
    }
}
