/*
 * Shows the policy list in a pull-to-refresh recycler view. It asks the presenter for data
 * whenever the fragment becomes visible, the list is pulled down, or the adapter requests a
 * refresh. loadPolicyList allows at most one request per 15 seconds. The presenter answers through
 * loadSucc or loadFail, which hand the list or the error to the adapter and stop any running pull
 * animation. isRefreshing marks a load started by a pull gesture: such a load shows no loading
 * dialog, and its result must end the pull animation.
 */
package com.evletix.life.tpsl_sdk.main.inspecting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPFragment
import com.evletix.life.tpsl_sdk.main.inspecting.contract.IInspectingPresenter
import com.evletix.life.tpsl_sdk.main.inspecting.contract.IInspectingView
import com.evletix.life.tpsl_sdk.main.inspecting.contract.InspectingPresenter
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshAdapter
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshItemDecoration
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshRecyclerview
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.ui.CustomToast
import com.evletix.life.tpsl_sdk.utils.ClipBoardUtils

import kotlinx.android.synthetic.main.layout_inspecting_fragment_tpsl.*

import java.util.ArrayList

class InspectingFragment : BaseMVPFragment<IInspectingView, IInspectingPresenter>(),
    IInspectingView {
    // 下拉刷新
    private var isRefreshing = false

    // 上次请求的时间
    private var lastRequestTime: Long = 0
    /**
     * Set in initWidget, and loadSucc and loadFail write to it, so results must not arrive before
     * onViewCreated.
     */
    private lateinit var adapter: PullRefreshAdapter
    /**
     * Replaced as a whole on each result; a failure stores an empty list.
     */
    private lateinit var policyList: ArrayList<PolicyListItem>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_inspecting_fragment_tpsl, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initWidget()
    }

    private fun initWidget() {

        adapter = PullRefreshAdapter(context!!, "inspecting")
        rv_tpsl.setAdapter(adapter)
        rv_tpsl.layoutManager = LinearLayoutManager(context!!)
        rv_tpsl.addItemDecoration(PullRefreshItemDecoration(context!!, adapter))
        // A refresh from the adapter leaves isRefreshing false, so that load shows the loading
        // dialog instead of the pull animation.
        adapter.setOnItemClickListener(object : PullRefreshAdapter.OnItemClickListener {

            override fun onItemClick(item: PolicyListItem) {}

            override fun onRefresh() {
                loadPolicyList()
            }

            override fun onExit() {
                // Casts the host activity to MainTabActivity and forwards to its back handling.
                if (activity != null) {
                    (activity as MainTabActivity).onBackPressed()
                }
            }

            override fun onPolicyNumCopy(policyNum: String?) {

                // Skips the copy when the fragment is detached, since the context!! calls below
                // would throw.
                if (isAdded) {
                    ClipBoardUtils.copy(
                        context!!,
                        policyNum
                    ) { isSuccess: Boolean ->
                        val toastText =
                            if (isSuccess) context!!.resources.getString(R.string.policy_copy_success_tpsl) else context!!.resources.getString(
                                R.string.policy_copy_fail_tpsl
                            )
                        showCustomToast(toastText)
                    }
                }
            }

        })
        // 下拉刷新监听回调
        rv_tpsl.setOnRefreshListener(object : PullRefreshRecyclerview.OnRefreshListener {
            override fun onRefresh() {
                // Set before loading, so that loadPolicyList skips the dialog and the result ends
                // the pull animation.
                isRefreshing = true
                loadPolicyList()
            }
        })
    }

    fun showCustomToast(toastText: String) {
        val builder = CustomToast.Builder()
        val toast = builder
            .setContext(context!!)
            .setToastText(toastText)
            .build()
        toast.show()
    }

    override fun createPresenter(): IInspectingPresenter {
        return InspectingPresenter(context!!)

    }

    /**
     * A throttled request gets no result callback, so a pull animation would keep spinning unless
     * it is ended here.
     */
    private fun operationRestrict() {
        if (isRefreshing) {
            rv_tpsl.refreshComplete()
            isRefreshing = false
        }
    }

    fun loadPolicyList() {
        // 如果离上次请求的时间小于15秒，则不响应请求
        if (System.currentTimeMillis() - lastRequestTime < 15000) {
            operationRestrict()
            return
        }
        // Stamped when the request starts, so the 15-second window counts from the start whether
        // the request succeeds or fails.
        lastRequestTime = System.currentTimeMillis()
        if (!isRefreshing) {
            showLoading("加载中...")
        }
        presenter.loadPolicyList()
    }

    /**
     * Runs on every visibility change, and the throttle limits how often it actually fetches.
     */
    override fun onVisible() {
        loadPolicyList()
    }

    override fun onInvisible() {
    }

    override fun loadSucc(list: ArrayList<PolicyListItem>) {
        policyList = list
        adapter.setPolicyList(policyList)
        if (isRefreshing) {
            rv_tpsl.refreshComplete()
            isRefreshing = false
        }
    }

    override fun loadFail(exceptionType: Int, errorMessage: String) {
        // A result that arrives after detach is dropped.
        if (!isAdded) {
            return
        }
        // The adapter gets an empty list together with the error type and message.
        policyList = ArrayList()
        adapter.setPolicyList(policyList, exceptionType, errorMessage)
        if (isRefreshing) {
            rv_tpsl.refreshComplete()
            isRefreshing = false
        }
    }

}
