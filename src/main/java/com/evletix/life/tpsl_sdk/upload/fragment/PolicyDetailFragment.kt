/*
 * Loads the policy details for the host UploadActivity's policy numbers and record type, shows
 * them in a RecyclerView and hands the result back to the host. onAttach copies the inputs from
 * the activity, and onViewCreated builds the adapter before asking the presenter to load. The
 * presenter answers through loadSucc or loadFail, and both end in the OnPolicyDetailListener
 * callbacks.
 */
package com.evletix.life.tpsl_sdk.upload.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPFragment
import com.evletix.life.tpsl_sdk.detail.adapter.PolicyDetailAdapter
import com.evletix.life.tpsl_sdk.detail.adapter.PolicyDetailItemDecoration
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.Insured
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.upload.UploadActivity
import com.evletix.life.tpsl_sdk.upload.fragment.contract.IUploadPolicyDetailPresenter
import com.evletix.life.tpsl_sdk.upload.fragment.contract.IUploadPolicyDetailView
import com.evletix.life.tpsl_sdk.upload.fragment.contract.UploadPolicyDetailPresenter
import com.evletix.life.tpsl_sdk.utils.ConfigUtils
import com.evletix.life.tpsl_sdk.utils.Configs

internal class PolicyDetailFragment : BaseMVPFragment<IUploadPolicyDetailView, IUploadPolicyDetailPresenter>(), IUploadPolicyDetailView {

    private lateinit var policyNumList: String
    private lateinit var recordType: String
    private lateinit var adapter: PolicyDetailAdapter
    private var listener: OnPolicyDetailListener? = null

    /**
     * The host must be an UploadActivity or the cast fails. The lateinit inputs are filled here,
     * before onViewCreated reads them in loadPolicyDetail.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        (activity as UploadActivity).run {
            this@PolicyDetailFragment.policyNumList = policyNumList
            this@PolicyDetailFragment.recordType = recordType
            listener = activity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_policy_detail_fragment_tpsl, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter has to exist before loading starts, because loadSucc writes into it.
        initWidget()
        loadPolicyDetail()
    }

    private fun initWidget() {
        adapter = PolicyDetailAdapter(this.context!!, false)
        requireView().findViewById<RecyclerView>(R.id.rv_tpsl).run {
            adapter = this@PolicyDetailFragment.adapter
            layoutManager = LinearLayoutManager(context!!)
            addItemDecoration(PolicyDetailItemDecoration(this@PolicyDetailFragment.adapter, this@PolicyDetailFragment.context!!))
        }
    }

    private fun loadPolicyDetail() {
        // The ConfigResponse for these codes comes back with the list in loadSucc and is passed on
        // unchanged to the host.
        presenter.loadPolicyDetail(policyNumList, recordType,
                ConfigUtils.generateConfigCodes("RTC", "DOCSHOW", "WATERMARK", "FORCEREAD"))
    }

    override fun createPresenter(): IUploadPolicyDetailPresenter = UploadPolicyDetailPresenter()

    override fun loadSucc(list: ArrayList<PolicyDetailItem>, response: ConfigResponse) {
        // The header always comes from the first item's applicant; an empty list is reported
        // as a failure.
        if (list.isEmpty()) {
            loadFail("保单详情为空")
            return
        }
        val header = PolicyDetailAdapter.HeaderItem(list[0].content.applicant)
        adapter.setHeaderItem(header, true)

        // One set is reused for every item and cleared at the start of each pass, so each item
        // only sees its own insureds. Because it is a set, an insured listed under two products is
        // kept once, going by Insured's equality.
        val needSignInsureds = HashSet<Insured>()
        list.forEach { item ->
            needSignInsureds.clear()
            if (item.isCustomerService) {
                // customer service policies only collect insureds of products flagged isNewRisk_2
                item.content.products.filter { it.isNewRiskY() }.forEach { product ->
                    val insureds = product.insureds
                    if (!insureds.isNullOrEmpty()) {
                        insureds.forEach { insured -> needSignInsureds.add(insured) }
                    }
                }
            } else {
                item.content.products.forEach { product ->
                    val insureds = product.insureds
                    if (!insureds.isNullOrEmpty()) {
                        insureds.forEach { insured -> needSignInsureds.add(insured) }
                    }
                }
            }
            // Each item gets a fresh map keyed by every collected insured with a null value. For
            // example, products holding insureds A,B and B,C give three keys: A, B and C.
            item.map = HashMap()
            needSignInsureds.forEach { insured -> item.map!![insured] = null }
        }

        // The listener is called last, after the adapter and Configs have received the filled
        // list.
        adapter.setPolicyList(list)
        Configs.instance.saveAgent(list)
        Configs.instance.saveViceAgent(list)
        listener?.onPolicyDetailSucc(list, response)
    }

    /**
     * With no listener attached, the failure message is dropped.
     */
    override fun loadFail(message: String) {
        listener?.onPolicyDetailFail(message)
    }

    override fun onVisible() {
    }

    override fun onInvisible() {
    }

    /**
     * Implemented by the host activity, which receives either the filled list with the config
     * response or the failure message.
     */
    interface OnPolicyDetailListener {
        fun onPolicyDetailSucc(list: ArrayList<PolicyDetailItem>, response: ConfigResponse)
        fun onPolicyDetailFail(message: String)
    }
}
