/*
 * Supplies a view pager with three fixed pages, PendingFragment, InspectingFragment and
 * FinishedFragment, in that order, each position mapping straight to one list entry.
 */
package com.evletix.life.tpsl_sdk.main.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.evletix.life.tpsl_sdk.base.BaseMVPFragment
import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.main.finished.FinishedFragment
import com.evletix.life.tpsl_sdk.main.inspecting.InspectingFragment
import com.evletix.life.tpsl_sdk.main.pending.PendingFragment

class MainTabAdapter(private val fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    /**
     * The list is built once per adapter, so the pager always gets the same fragment instances for
     * positions 0 to 2.
     */
    private val fragmentList: ArrayList<BaseMVPFragment<out BaseView, *>> =
        arrayListOf(PendingFragment(), InspectingFragment(), FinishedFragment())

    /**
     * Any position outside 0 to 2 throws IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

}
