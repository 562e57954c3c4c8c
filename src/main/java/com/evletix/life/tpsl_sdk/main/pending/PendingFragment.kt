/*
 * Shows the user's pending policies in a pull-to-refresh list, with three toggle tabs that filter
 * it by record status, and opens a different screen for each status when an item is tapped. Loads
 * go through the presenter, which answers via loadSucc or loadFail; each answer replaces
 * policyList, rebuilds the three status sublists and tab counts, then refills the adapter with
 * either everything or the selected tabs' items. selectedList always holds the union of the
 * selected tabs' sublists, sorted newest first. isLoading blocks tab taps while a request is in
 * flight, and loads are throttled to one per 15 seconds.
 */
package com.evletix.life.tpsl_sdk.main.pending

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPFragment
import com.evletix.life.tpsl_sdk.detail.PolicyDetailActivity
import com.evletix.life.tpsl_sdk.main.pending.contract.IPendingPresenter
import com.evletix.life.tpsl_sdk.main.pending.contract.IPendingView
import com.evletix.life.tpsl_sdk.main.pending.contract.PendingPresenter
import com.evletix.life.tpsl_sdk.main.ui.MainTabActivity
import com.evletix.life.tpsl_sdk.main.ui.SecondTabView
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshAdapter
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshItemDecoration
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PullRefreshRecyclerview
import com.evletix.life.tpsl_sdk.rectify.RectifyActivity
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.ui.CustomToast
import com.evletix.life.tpsl_sdk.upload.UploadActivity
import com.evletix.life.tpsl_sdk.utils.ClipBoardUtils
import com.evletix.life.tpsl_sdk.utils.DateUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PendingFragment : BaseMVPFragment<IPendingView, IPendingPresenter>(), IPendingView {

    /**
     * Time in ms when the last request was sent; loadPolicyList drops any call within 15 s of it,
     * and loadSucc resets it to 0 when the view is gone so the next visit can load at once.
     */
    private var lastRequestTime = 0L

    private lateinit var tabList: ArrayList<SecondTabView>
    /**
     * Union of the sublists of every selected tab, shown instead of policyList whenever at least
     * one tab is selected.
     */
    internal val selectedList = arrayListOf<PolicyListItem>()

    /**
     * Full result of the last load, unfiltered; set to an empty list on failure.
     */
    private lateinit var policyList: ArrayList<PolicyListItem>

    /**
     * Built by initTab from policyList: status W here, L in rectifyList, K or J in uploadList, so
     * the three never share an item.
     */
    private lateinit var pendingList: ArrayList<PolicyListItem>
    private lateinit var rectifyList: ArrayList<PolicyListItem>
    private lateinit var uploadList: ArrayList<PolicyListItem>

    private lateinit var adapter: PullRefreshAdapter

    /**
     * True from sending a request until loadSucc or loadFail; tab taps are ignored meanwhile so
     * selectedList is not built from sublists about to be replaced.
     */
    internal var isLoading = false

    /**
     * Set only by the pull gesture; it hides the loading dialog and tells the callbacks to stop
     * the refresh spinner.
     */
    private var isRefreshing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription lasts from onCreate to onDestroy, so events can arrive while the view
        // is destroyed; loadSucc handles that case.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun receive(evnet: Any) {
        // Any other event type or string is ignored, and a matching event within 15 s of the last
        // request is dropped by the throttle.
        if (evnet is String) {
            if (evnet == "add_task_succ" && !isDetached) {
                loadPolicyList()
            }
        }
    }

    override fun createPresenter(): IPendingPresenter {
        return PendingPresenter(context!!)
    }

    override fun onInvisible() {
    }

    override fun onVisible() {
        // Each time the fragment becomes visible a reload is attempted, still subject to the 15 s
        // throttle.
        loadPolicyList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.layout_pending_fragment_tpsl, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("pending_fragment", "onViewCreated")
        initRv()
        initWidget()
    }

    private fun initWidget() {
        val tab1 = requireView().findViewById<SecondTabView>(R.id.tab_pending_tpsl)
        val tab2 = requireView().findViewById<SecondTabView>(R.id.tab_rectification_tpsl)
        val tab3 = requireView().findViewById<SecondTabView>(R.id.tab_upload_tpsl)

        tabList = arrayListOf(tab1, tab2, tab3)

        // Tags match the record status codes; tab3 uses "K" but maps to uploadList, which holds
        // both K and J items.
        tab1.tag = "W"
        tab2.tag = "L"
        tab3.tag = "K"

        for (tab in tabList) {
            tab.isSelected = false
        }

        for (tab in tabList) {
            tab.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (isLoading) {
                        return
                    }
                    // The state is flipped first, and the branches below act on the new state.
                    tab.isSelected = !tab.isSelected

                    //未选中
                    if (!tab.isSelected) {
                        // Deselecting the last selected tab falls back to the full policyList in
                        // its loaded order, unsorted.
                        if (isAllUnselected()) {
                            selectedList.clear()
                            adapter.setPolicyList(policyList)
                        } else {
                            //剔除
                            selectedList.removeAll(
                                when (tab.tag) {
                                    "W" -> {//待录
                                        pendingList
                                    }
                                    "L" -> {//整改
                                        rectifyList
                                    }
                                    else -> {//K/J上传
                                        uploadList
                                    }
                                }
                            )
                            // removeAll keeps the remaining items in their sorted order, and since
                            // the sublists hold disjoint statuses only the deselected tab's items
                            // leave.
                            Log.d("pending_fragment", "size = ${selectedList.size}")

                            adapter.setPolicyList(selectedList)
                        }
                    } else {
                        //增加
                        selectedList.addAll(
                            when (tab.tag) {
                                "W" -> {//待录
                                    pendingList
                                }
                                "L" -> {//整改
                                    rectifyList
                                }
                                else -> {//K/J上传
                                    uploadList
                                }
                            }
                        )
                        Log.d("pending_fragment", "size = ${selectedList.size}")

                        // addAll appends the new tab's items at the end, so a resort is needed to
                        // interleave them by time with items already shown.
                        sortPolicyList()

                        adapter.setPolicyList(selectedList)
                    }
                }
            })
        }
    }

    private fun initTab() {
        //待录
        pendingList = ArrayList(policyList.filter {
            // Copies into fresh lists, so selectedList and the adapter never share these instances
            // with policyList.
            it.recordStatus == "W"
        })
        //整改
        rectifyList = ArrayList(policyList.filter {
            it.recordStatus == "L"
        })
        //上传
        uploadList = ArrayList(policyList.filter {
            it.recordStatus == "K" || it.recordStatus == "J"
        })

        //回填
        val tabPending = requireView().findViewById<SecondTabView>(R.id.tab_pending_tpsl)
        // Counts are capped for display, e.g. 120 pending items read "待录99+件".
        tabPending.setText("待录${getFormattedNum(pendingList.size)}件")
        // A tab with no items is made unclickable, unless it is selected and must stay deselectable.
        tabPending.isClickable = pendingList.size > 0 || tabPending.isSelected

        val tabRectify = requireView().findViewById<SecondTabView>(R.id.tab_rectification_tpsl)
        tabRectify.setText("整改${getFormattedNum(rectifyList.size)}件")
        tabRectify.isClickable = rectifyList.size > 0 || tabRectify.isSelected

        val tabUpload = requireView().findViewById<SecondTabView>(R.id.tab_upload_tpsl)
        tabUpload.setText("上传${getFormattedNum(uploadList.size)}件")
        tabUpload.isClickable = uploadList.size > 0 || tabUpload.isSelected
    }

    /**
     * Returns true only when no tab in tabList is selected, stopping at the first selected one.
     */
    internal fun isAllUnselected(): Boolean {
        var result = true
        for (tab in tabList) {
            if (tab.isSelected) {
                result = false
                break
            }
        }

        return result
    }

    private fun initRv() {
        // Created once per view; the listener below routes item taps, adapter-driven refresh, exit
        // and copy actions back into this fragment.
        adapter = PullRefreshAdapter(context!!, "pending")
        val rv = requireView().findViewById<PullRefreshRecyclerview>(R.id.rv_tpsl)
        rv.setAdapter(adapter)
        adapter.setOnItemClickListener(object : PullRefreshAdapter.OnItemClickListener {
            override fun onItemClick(item: PolicyListItem) {
                // The index is only logged and is -1 if the item is not in policyList.
                val index = policyList.indexOf(item)
                Log.d("pending_fragment", "item${index} is clicked")
                navigate(item)
            }

            override fun onRefresh() {
                // Unlike the pull gesture, this path leaves isRefreshing false, so the loading
                // dialog is shown.
                loadPolicyList()
            }

            override fun onExit() {
                // Forwards exit to the host activity's back handling when the fragment is still
                // attached.
                if (activity != null) {
                    (activity as MainTabActivity).onBackPressed()
                }
            }

            override fun onPolicyNumCopy(policyNum: String?) {
                // Skips copying once the fragment is detached, since the code below needs a
                // non-null context.
                if (!isAdded) {
                    return
                }
                ClipBoardUtils.copy(context!!, policyNum) { success ->
                    val toastText = if (success) {
                        context!!.resources.getString(R.string.policy_copy_success_tpsl)
                    } else {
                        context!!.resources.getString(R.string.policy_copy_fail_tpsl)
                    }
                    showCustomToast(toastText)
                }
            }
        })

        rv.layoutManager = LinearLayoutManager(context!!)

        rv.addItemDecoration(PullRefreshItemDecoration(context!!, adapter))

        // The pull gesture sets isRefreshing before loading, so no dialog shows and whichever
        // callback follows calls refreshComplete.
        requireView().findViewById<PullRefreshRecyclerview>(R.id.rv_tpsl)
            .setOnRefreshListener(
                object : PullRefreshRecyclerview.OnRefreshListener {
                    override fun onRefresh() {
                        isRefreshing = true
                        loadPolicyList()
                    }
                })
    }

    internal fun showCustomToast(toastText: String) {
        CustomToast.Builder().setContext(context!!).setToastText(toastText).build().show()
    }

    internal fun navigate(item: PolicyListItem) {
        when (item.recordStatus) {
            "W" -> {
                // Resets the isSelected flag of every loaded item, not only pending ones, before
                // opening the detail screen.
                for (po in policyList) {
                    po.isSelected = false
                }

                val intent = Intent(context, PolicyDetailActivity::class.java)
                intent.putExtra("applicant", item)
                intent.putExtra("scan_date_time", item.policyDateTime)
                intent.putExtra("applicant_name", item.applicant.name)
                intent.putExtra("applicant_gender", item.applicant.gender)
                intent.putExtra("record_type", item.recordType)

                // Other pending policies of the same applicant name, excluding service records;
                // e.g. tapping A1 when A1 and A2 are policies and A3 a service record leaves [A2]
                // after the removal below.
                val applicantList = ArrayList(pendingList.filter {
                    it.applicant.name == item.applicant.name && !it.isCustomerService
                })

                applicantList.remove(item)

                intent.putParcelableArrayListExtra("applicant_list", applicantList)

                startActivity(intent)
            }
            "L" -> {
                val intent = Intent(context, RectifyActivity::class.java)
                // The rectify screen gets the item's busiNums and contNo rather than the item
                // itself.
                intent.putExtra("policy_num_list", item.busiNums)
                intent.putExtra("contNo", item.contNo)
                intent.putExtra("scan_date_time", item.policyDateTime)
                intent.putExtra("applicant_name", item.applicant.name)
                intent.putExtra("applicant_gender", item.applicant.gender)
                intent.putExtra("record_type", item.recordType)

                startActivity(intent)
            }
            "J", "K" -> {
                // J and K share the upload screen; the "status" extra tells it which one applies.
                val intent = Intent(context, UploadActivity::class.java)
                intent.putExtra("policy_num_list", item.busiNums)
                intent.putExtra("contNo", item.contNo)
                intent.putExtra("record_time", item.recordDateTime)
                intent.putExtra("scan_date_time", item.policyDateTime)
                intent.putExtra("status", item.recordStatus)
                intent.putExtra("device_id", item.deviceId)
                intent.putExtra("from", "pending")
                intent.putExtra("applicant_name", item.applicant.name)
                intent.putExtra("applicant_gender", item.applicant.gender)
                intent.putExtra("record_type", item.recordType)
                intent.putExtra("face_from", "pending")
                startActivity(intent)
            }
            else -> {

            }
        }
    }

    //待录、整改、上传数字格式化
    private fun getFormattedNum(num: Int): String {
        return if (num >= 99) "99+" else "$num"
    }

    internal fun loadPolicyList() {
        // E.g. a request at t=0 and another at t=10 s: 10000 < 15000, so the second is dropped;
        // from t=15 s it proceeds. The window counts from sending, not from the answer.
        if (System.currentTimeMillis() - lastRequestTime < 15 * 1000) {
            operationRestrict()
            return
        }
        lastRequestTime = System.currentTimeMillis()

        if (!isRefreshing) {
            showLoading("加载中...")
        }
        isLoading = true

        // The result comes back through loadSucc or loadFail.
        presenter.loadPolicyList()
    }

    private fun operationRestrict() {
        if (isRefreshing) {
            // A dropped request gets no callback, so the spinner must be stopped here or it would
            // keep spinning.
            requireView().findViewById<PullRefreshRecyclerview>(R.id.rv_tpsl).refreshComplete()
            isRefreshing = false
        }
    }

    //按时间从新到旧排序
    internal fun sortPolicyList() {
        // Lists of 0 or 1 items are already in order.
        if (selectedList.size > 1) {
            selectedList.sortWith(object : Comparator<PolicyListItem> {
                override fun compare(o1: PolicyListItem, o2: PolicyListItem): Int {
                    // Time key by status: a W service record uses posDateTime, another W item
                    // policyDateTime, K and J recordDateTime, and any other status (L)
                    // checkDateTime.
                    val timestamp1 = when (o1.recordStatus) {
                        "W" -> {//待录
                            if (o1.isCustomerService) {//服务记录
                                DateUtils.date2Timestamp(o1.posDateTime)
                            } else {//待录保单
                                DateUtils.date2Timestamp(o1.policyDateTime)
                            }
                        }
                        "K" -> {//K上传
                            DateUtils.date2Timestamp(o1.recordDateTime)
                        }
                        "J" -> {//J上传
                            DateUtils.date2Timestamp(o1.recordDateTime)
                        }
                        else -> {//整改
                            DateUtils.date2Timestamp(o1.checkDateTime)
                        }
                    }

                    val timestamp2 = when (o2.recordStatus) {
                        "W" -> {//待录
                            if (o2.isCustomerService) {//服务记录
                                DateUtils.date2Timestamp(o2.posDateTime)
                            } else {//待录保单
                                DateUtils.date2Timestamp(o2.policyDateTime)
                            }
                        }
                        "K" -> {//K上传
                            DateUtils.date2Timestamp(o2.recordDateTime)
                        }
                        "J" -> {//J上传
                            DateUtils.date2Timestamp(o2.recordDateTime)
                        }
                        else -> {//整改
                            DateUtils.date2Timestamp(o2.checkDateTime)
                        }
                    }
                    // Arguments are reversed to sort descending, e.g. timestamp1=100 and
                    // timestamp2=200 give a positive result, so o1 sorts after the newer o2.
                    return compareValues(timestamp2, timestamp1)
                }
            })
        }
    }

    override fun loadSucc(list: ArrayList<PolicyListItem>) {
        // Stored before the view check, so the data is kept even if the view is gone.
        policyList = list

        isLoading = false

        // The answer came after the view was destroyed; resetting the throttle lets the next
        // onVisible reload at once instead of waiting 15 s.
        if (view == null) {
            lastRequestTime = 0L
            isRefreshing = false
            return
        }

        // Sublists and tab counts must be rebuilt first, because selectedList is rebuilt from them
        // below.
        initTab()

        if (isAllUnselected()) {
            //默认
            adapter.setPolicyList(policyList)
        } else {
            // Tab selection survives the reload; selectedList is rebuilt from scratch in tab
            // order, then sorted.
            selectedList.clear()

            for (tab in tabList) {
                if (tab.isSelected) {
                    //增加
                    selectedList.addAll(
                        when (tab.tag) {
                            "W" -> {//待录
                                pendingList
                            }
                            "L" -> {//整改
                                rectifyList
                            }
                            else -> {//K/J上传
                                uploadList
                            }
                        }
                    )
                }
            }

            sortPolicyList()

            adapter.setPolicyList(selectedList)
        }

        // Ends the pull-to-refresh started by the gesture.
        if (isRefreshing) {
            requireView().findViewById<PullRefreshRecyclerview>(R.id.rv_tpsl)
                .refreshComplete()
            isRefreshing = false
        }
    }

    override fun loadFail(exceptionType: Int, errorMessage: String) {
        if (!isAdded) {
            return
        }
        // The adapter receives the error type and message with an empty list.
        policyList = arrayListOf()
        adapter.setPolicyList(policyList, exceptionType, errorMessage)

        isLoading = false

        // With an empty policyList every count becomes 0, so each unselected tab turns
        // unclickable.
        initTab()

        if (isRefreshing) {
            requireView().findViewById<PullRefreshRecyclerview>(R.id.rv_tpsl)
                .refreshComplete()
            isRefreshing = false
        }
    }
}
