/*
 * Loads policy details for the policy numbers held by RectifyActivity and shows them in a
 * PolicyDetailAdapter list. onAttach reads the policy list, the record type and the callback from
 * the host. onViewCreated sets up the list and asks the presenter for the details. loadSucc builds
 * the header and a map of distinct insureds for each policy, then passes the list to the adapter,
 * to Configs and to the host. Failures reach the host through loadFail.
 */
package com.evletix.life.tpsl_sdk.rectify.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPFragment
import com.evletix.life.tpsl_sdk.detail.adapter.PolicyDetailAdapter
import com.evletix.life.tpsl_sdk.detail.adapter.PolicyDetailItemDecoration
import com.evletix.life.tpsl_sdk.rectify.RectifyActivity
import com.evletix.life.tpsl_sdk.rectify.fragment.contract.RectifyPolicyDetailContract
import com.evletix.life.tpsl_sdk.rectify.fragment.contract.RectifyPolicyDetailPresenter
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.Insured
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.service.model.Product
import com.evletix.life.tpsl_sdk.utils.ConfigUtils
import com.evletix.life.tpsl_sdk.utils.Configs

import java.util.ArrayList
import java.util.HashSet

import kotlinx.android.synthetic.main.layout_policy_detail_fragment_tpsl.*

class RectifyPolicyDetailFragment : BaseMVPFragment<RectifyPolicyDetailContract.IRectifyPolicyDetailView,
        RectifyPolicyDetailContract.IRectifyPolicyDetailPresenter>(), RectifyPolicyDetailContract.IRectifyPolicyDetailView {
    // Holds the host's policyNumList as one string, which is passed to the presenter unchanged.
    private lateinit var policyList: String
    private lateinit var adapter: PolicyDetailAdapter
    private lateinit var recordType: String
    // Set to the host in onAttach; because calls go through ?., a null callback drops the result.
    private var callback: OnPolicyDetailCallback? = null

    override fun createPresenter(): RectifyPolicyDetailContract.IRectifyPolicyDetailPresenter {
        return RectifyPolicyDetailPresenter()
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        with(activity as RectifyActivity) {
            policyList = this.policyNumList
            this@RectifyPolicyDetailFragment.recordType = this.recordType
            callback = this
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_policy_detail_fragment_tpsl, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWidget()
        loadPolicyDetail()
    }

    override fun onVisible() {
    }

    override fun onInvisible() {
    }

    private fun initWidget() {
        adapter = PolicyDetailAdapter(context!!, false)
        rv_tpsl.adapter = adapter
        rv_tpsl.layoutManager = LinearLayoutManager(rv_tpsl.context)
        rv_tpsl.addItemDecoration(PolicyDetailItemDecoration(adapter, context!!))
    }

    private fun loadPolicyDetail() {
        presenter.loadPolicyDetail(
                policyList,
                recordType,
                ConfigUtils.generateConfigCodes(
                        "RTC",
                        "DOCSHOW",
                        "WATERMARK",
                        "FORCEREAD"))
    }

    override fun loadSucc(list: ArrayList<PolicyDetailItem>, response: ConfigResponse) {
        // The header uses the first policy's applicant; an empty list is reported as a failure.
        if (list.isEmpty()) {
            loadFail("保单详情为空")
            return
        }
        val applicant = list[0].content.applicant
        val headerItem = PolicyDetailAdapter.HeaderItem(applicant)
        adapter.setHeaderItem(headerItem, true)
        // Collect the distinct insureds of each policy; customer-service policies only count new-risk products
        val insuredHashSet = HashSet<Insured>()
        for (item in list) {
            // A single set is reused for every policy, so it is cleared first to keep one policy's
            // insureds out of the next policy's map.
            insuredHashSet.clear()
            val products: ArrayList<Product> = if (item.isCustomerService) {
                // Example: a customer-service policy with product A (new risk) and product B keeps
                // only A, so only A's insureds are collected.
                item.content.products.filter { it.isNewRiskY() }.toCollection(ArrayList())
            } else {
                item.content.products
            }
            when {
                item.isCustomerService -> {
                    products.forEach { product ->
                        product.insureds?.forEach { insured ->
                            run {
                                // The HashSet drops an insured that another product already added,
                                // based on Insured's equals and hashCode.
                                insuredHashSet.add(insured)
                            }
                        }
                    }
                }
                else -> {
                    // Walks the unfiltered product list, which for these policies is the same list
                    // held in products.
                    item.content.products.forEach { product ->
                        product.insureds?.forEach { insured ->
                            run {
                                insuredHashSet.add(insured)
                            }
                        }
                    }
                }
            }
            // A new map replaces any earlier one, with each distinct insured as a key and null as
            // its value. Example: products sharing insured X plus one with Y give {X: null, Y:
            // null}.
            item.map = hashMapOf()
            insuredHashSet.forEach { insured ->
                item.map!![insured] = null
            }

        }
        // The adapter gets the list only after every item has its map.
        adapter.setPolicyList(list)
        Configs.instance.saveAgent(list)
        Configs.instance.saveViceAgent(list)
        callback?.onPolicyDetailSucc(list, response)
    }


    override fun loadFail(message: String) {
        // Also reached from loadSucc when the list is empty.
        callback?.onPolicyDetailFail(message)
    }

    interface OnPolicyDetailCallback {
        fun onPolicyDetailSucc(list: ArrayList<PolicyDetailItem>, response: ConfigResponse)
        fun onPolicyDetailFail(message: String)
    }

}
