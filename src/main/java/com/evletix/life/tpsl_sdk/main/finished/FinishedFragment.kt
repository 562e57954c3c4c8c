/*
 * Shows the finished policy list in a pull-to-refresh recycler view and copies policy numbers to
 * the clipboard. A load starts when the fragment becomes visible, on a pull gesture, or from the
 * adapter's own refresh callback. All three go through loadPolicyList, which allows at most one
 * request every 15 seconds before handing the work to the presenter. The presenter answers through
 * loadSucc or loadFail, which fill the adapter and end any pull refresh. The shared isRefreshing
 * flag marks a pull refresh, so that no loading dialog is shown and the pull indicator is later
 * stopped.
 */
package com.evletix.life.tpsl_sdk.main.finished

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPFragment
import com.evletix.life.tpsl_sdk.main.finished.contract.FinishedPresenter
import com.evletix.life.tpsl_sdk.main.finished.contract.IFinishedPresenter
import com.evletix.life.tpsl_sdk.main.finished.contract.IFinishedView
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshAdapter
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshItemDecoration
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshRecyclerview
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.ui.CustomToast
import com.evletix.life.tpsl_sdk.utils.ClipBoardUtils

import kotlinx.android.synthetic.main.layout_finished_fragment_tpsl.*

class FinishedFragment : BaseMVPFragment<IFinishedView, IFinishedPresenter>(), IFinishedView {
    // Set only by the pull gesture and cleared once refreshComplete is called, whether by a result
    // callback or by the throttle.
    private var isRefreshing = false
    private lateinit var adapter: PullRefreshAdapter

    // Written only by loadSucc, or by loadFail, which replaces it with an empty list.
    private lateinit var policyList: java.util.ArrayList<PolicyListItem>
    /**
     * 上次保单列表请求的时间戳
     */
    private var lastRequestTime: Long = 0
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_finished_fragment_tpsl, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initWidget()
    }

    private fun initWidget() {
        // The adapter must exist before the item decoration, which takes it as an argument, and
        // before its listener is attached.
        adapter = PullRefreshAdapter(context!!, "finish")
        rv_tpsl.setAdapter(adapter)
        rv_tpsl.layoutManager = LinearLayoutManager(context!!)
        rv_tpsl.addItemDecoration(PullRefreshItemDecoration(context!!, adapter))
        adapter.setOnItemClickListener(object : PullRefreshAdapter.OnItemClickListener {
            override fun onItemClick(item: PolicyListItem) {
            }

            // Unlike the pull gesture, this leaves isRefreshing false, so a load that passes the
            // throttle shows the loading dialog.
            override fun onRefresh() {
                loadPolicyList()
            }

            override fun onExit() {
                activity?.let {
                    (it as MainTabActivity).onBackPressed()
                }
            }

            override fun onPolicyNumCopy(policyNum: String?) {
                // The isAdded check guards the context!! calls below, which would throw once the
                // fragment is detached.
                if (isAdded) {
                    ClipBoardUtils.copy(context!!, policyNum) {
                        val msg =
                            (if (it) context!!.resources.getString(R.string.policy_copy_success_tpsl) else context!!.resources.getString(
                                R.string.policy_copy_fail_tpsl
                            ))
                        showCustomToast(msg)
                    }
                }
            }
        })

        rv_tpsl.setOnRefreshListener(object : PullRefreshRecyclerview.OnRefreshListener {
            override fun onRefresh() {
                // The flag is set before loading, so no dialog is shown and the result callbacks
                // know to stop the pull indicator.
                isRefreshing = true
                loadPolicyList()
            }
        })
    }

    fun showCustomToast(toastText: String) {
        CustomToast.Builder()
            .setContext(context!!)
            .setToastText(toastText)
            .build()
            .show()
    }

    override fun createPresenter(): IFinishedPresenter {
        return FinishedPresenter(context!!)
    }

    override fun onVisible() {
        loadPolicyList()
    }

    override fun onInvisible() {

    }

    // A throttled load never reaches the presenter, so no callback would stop the pull indicator;
    // this stops it instead.
    private fun operationRestrict() {
        // 停止刷新列表
        if (isRefreshing) {
            rv_tpsl.refreshComplete()
            isRefreshing = false
        }
    }

    // For example, after a request at 0 ms, a pull at 10000 ms gives 10000 < 15000 and is skipped,
    // while one at 15000 ms goes through. The time is stored before the request, so a failed load
    // also blocks retries for 15 seconds.
    fun loadPolicyList() {
        if (System.currentTimeMillis() - lastRequestTime < 15 * 1000) {
            operationRestrict()
            return
        }
        lastRequestTime = System.currentTimeMillis()
        if (!isRefreshing) {
            showLoading("加载中...")
        }
        // The presenter hides the loading dialog in its finally block, whatever the outcome.
        presenter.loadPolicyList()
    }

    override fun loadSucc(list: java.util.ArrayList<PolicyListItem>) {
        policyList = list
        adapter.setPolicyList(policyList)
        if (isRefreshing) {
            rv_tpsl.refreshComplete()
            isRefreshing = false
        }
    }

    // Clears the list and passes the error type and message so the adapter can show the failure
    // instead of the old rows.
    override fun loadFail(exceptionType: Int, errorMessage: String) {
        if (!isAdded) {
            return
        }
        policyList = java.util.ArrayList()
        adapter.setPolicyList(policyList, exceptionType, errorMessage)
        if (isRefreshing) {
            rv_tpsl.refreshComplete()
            isRefreshing = false
        }
    }
}
