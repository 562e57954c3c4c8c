/*
 * Adds spacing around the preview result rows by asking PreviewResultAdapter for each position's
 * view type. Item rows get 15-unit side insets and a 10-unit top gap, and the footer gets a
 * 20-unit bottom gap, all converted through DisplayUtils.dip2px.
 */
package com.evletix.life.tpsl_sdk.upload.adapter

import android.content.Context
import android.graphics.Rect

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.utils.DisplayUtils

/**
 *@description 当前类是预检结果的滚动列表的配置类
 */
internal class PreviewResultDecoration(private val context: Context, private val adapter: PreviewResultAdapter) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect?, itemPosition: Int, parent: RecyclerView?) {
        super.getItemOffsets(outRect, itemPosition, parent)
        // Header and placeholder types fall through, keeping whatever the superclass call left in
        // outRect.
        when (adapter.getItemViewType(itemPosition)) {
            PreviewResultAdapter.TYPE_ITEM -> {
                outRect?.left = DisplayUtils.dip2px(context, 15f)
                outRect?.right = DisplayUtils.dip2px(context, 15f)
                outRect?.top = DisplayUtils.dip2px(context, 10f)
            }
            PreviewResultAdapter.TYPE_FOOTER -> {
                outRect?.bottom = DisplayUtils.dip2px(context, 20f)
            }
        }
    }
}
