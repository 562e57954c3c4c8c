/*
 * Fragment base that turns three visibility signals, pager hints, hide/show changes and resume,
 * into onVisible and onInvisible calls. onVisible fires once per created view, the first time the
 * fragment is both visible and has a view. onInvisible fires on any such signal that arrives while
 * the fragment is not visible and has a view.
 */
package com.evletix.life.tpsl_sdk.base

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    private var isFirstLoad = false            //是否是第一次加载
    private var isFragmentVisible = false  //当前Fragment是否可见


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("base_fragment","onViewCreated")
        isFirstLoad = true
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isFragmentVisible = isVisibleToUser
        Log.d("base_fragment","${javaClass.name} setUserVisibleHint: $isVisibleToUser")
        load()
    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isFragmentVisible = !hidden
        load()
    }

    override fun onResume() {
        super.onResume()
        Log.d("base_fragment","onResume")
        load()
    }

    abstract fun onVisible()
    abstract fun onInvisible()

    /**
     * Example: setUserVisibleHint(true) before the view exists does nothing; after onViewCreated,
     * onResume finds both flags set, calls onVisible and clears isFirstLoad, so later resumes skip
     * it.
     */
    private fun load(){
        if (isFirstLoad && isFragmentVisible&& view!=null) {
            Log.d("base_fragment","getServerTime data time = "+System.currentTimeMillis())
            onVisible()
            isFirstLoad = false
        } else if (!isFragmentVisible && view!=null) {
            onInvisible()
        }
    }
}
