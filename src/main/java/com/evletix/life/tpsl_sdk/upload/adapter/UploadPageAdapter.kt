/*
 * Supplies the two pages of the upload screen to a pager. Position 0 gives a new
 * PreviewResultFragment and any other position a new PolicyDetailFragment.
 */
package com.evletix.life.tpsl_sdk.upload.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.evletix.life.tpsl_sdk.upload.fragment.PolicyDetailFragment
import com.evletix.life.tpsl_sdk.upload.fragment.PreviewResultFragment

/**
 *@description 当前类是上传页面预检结果与保单详情的适配器
 */
class UploadPageAdapter(private val fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    /**
     * A fresh fragment is built on each call, and FragmentPagerAdapter only calls this when it
     * holds no fragment for that position.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> PreviewResultFragment()
            else -> PolicyDetailFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
