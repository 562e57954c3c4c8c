/*
 * Backs a two-page pager: page 0 is the check-result fragment and page 1 the policy-detail
 * fragment, and getItem builds a new fragment on each call.
 */
package com.evletix.life.tpsl_sdk.rectify.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.evletix.life.tpsl_sdk.rectify.fragment.RectifyCheckResultFragment
import com.evletix.life.tpsl_sdk.rectify.fragment.RectifyPolicyDetailFragment

class RectifyPageAdapter(private val fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment {
        return if (position == 0) {
            RectifyCheckResultFragment()
        } else {
            RectifyPolicyDetailFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
