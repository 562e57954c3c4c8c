/*
 * Switches the upload screen's tab when a tab TextView is clicked: it animates the indicator,
 * jumps the ViewPager without animation, and marks only the clicked tab selected.
 */
package com.evletix.life.tpsl_sdk.upload

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.main.ui.IndicatorView

/**
 * 处理Tab栏点击事件
 * @property tab TextView 当前点击的TextView
 * @property activity UploadActivity
 * @constructor
 */
internal class TabClickListener(
    val tab: TextView,
    val activity: UploadActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        val index = activity.tabList.indexOf(tab)
        activity.findViewById<IndicatorView>(R.id.indicator_tpsl)
            .setAnimation(activity.tabWidth / 2F * (2 * activity.currentPosition + 1), (activity.tabWidth / 2F) * (2 * index + 1))
        activity.findViewById<ViewPager>(R.id.vp_tpsl).setCurrentItem(index, false)
        activity.tabList.forEach {
            it.isSelected = index == activity.tabList.indexOf(it)
        }
    }
}
