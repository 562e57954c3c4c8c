/*
 * Lists trial policies that the presenter loads. Tapping one opens the policy detail screen,
 * passing the tapped item and the other items with the same applicant name. Copying a policy
 * number writes it to the clipboard and toasts whether that worked. The adapter is created in
 * initWidget before the load starts, so it exists when the result callback fills it. policyList is
 * assigned only on a successful load, which is also the only place items reach the adapter.
 */
package com.evletix.life.tpsl_sdk.trial

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.PolicyDetailActivity
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.trial.adapter.TrialAdapter
import com.evletix.life.tpsl_sdk.trial.adapter.TrialItemDecoration
import com.evletix.life.tpsl_sdk.trial.contract.ITrialPresenter
import com.evletix.life.tpsl_sdk.trial.contract.ITrialView
import com.evletix.life.tpsl_sdk.trial.contract.TrialPresenter
import com.evletix.life.tpsl_sdk.ui.CustomToast
import com.evletix.life.tpsl_sdk.utils.ClipBoardUtils

class TrialActivity : BaseMVPActivity<ITrialView, ITrialPresenter>(), ITrialView {
    private lateinit var adapter: TrialAdapter
    private lateinit var policyList: ArrayList<PolicyListItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_trial_activity_tpsl)
        // Must run before loadTrialPolicy because loadTrialPolicySucc writes into the lateinit
        // adapter.
        initWidget()
        presenter.loadTrialPolicy()
    }

    override fun createPresenter(): ITrialPresenter = TrialPresenter(this)


    private fun initWidget() {
        initToolbar()
        initRv()
        // The font tag colors only the trailing phrase.
        val spanned = Html.fromHtml("请选择您要试录的投保单，试录投保单<font color='#FF4100'>不投递质检</font>")
        findViewById<TextView>(R.id.tv_content_tpsl).text = spanned
    }

    private fun initToolbar() {
        findViewById<ImageView>(R.id.iv_back_tpsl).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.iv_center_tpsl).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_right_tpsl).visibility = View.GONE
        findViewById<TextView>(R.id.tv_title_tpsl).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_title_tpsl).text = "新手试录"
    }

    private fun initRv() {
        adapter = TrialAdapter(this)
        findViewById<RecyclerView>(R.id.rv_tpsl).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_tpsl).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_tpsl).addItemDecoration(TrialItemDecoration(this))
        adapter.setOnItemClickListener(object : TrialAdapter.OnItemClickListener {
            override fun onItemClick(item: PolicyListItem) {
                val intent = Intent(this@TrialActivity, PolicyDetailActivity::class.java)
                // The item is sent as a Parcelable, so PolicyListItem has to implement it or this
                // cast throws.
                intent.putExtra("applicant", item as Parcelable)
                intent.putExtra("scan_date_time", item.policyDateTime)
                intent.putExtra("applicant_name", item.applicant.name)
                intent.putExtra("applicant_gender", item.applicant.gender)
                intent.putExtra("record_type", item.recordType)

                // Groups by applicant name alone, skipping customer-service items. For example,
                // given A1, A2 (customer service), A3 and B1, tapping A1 yields [A1, A3].
                val sameGroupList = ArrayList<PolicyListItem>()
                policyList.forEach {
                    if (it.applicant.name == item.applicant.name && !it.isCustomerService) {
                        sameGroupList.add(it)
                    }
                }
                val list = ArrayList(sameGroupList)
                // remove matches by equals and drops the first match, so the example becomes [A3].
                // A tapped customer-service item was never added, so nothing is removed.
                list.remove(item)
                intent.putParcelableArrayListExtra("applicant_list", list)
                intent.putExtra("from", "trial")
                startActivity(intent)
            }

            override fun onPolicyNumCopy(policyNum: String?) {
                // Skips the copy and the toast once the activity is finishing.
                if (!isFinishing) {
                    // The callback's boolean reports whether the copy succeeded and picks the
                    // toast text.
                    ClipBoardUtils.copy(this@TrialActivity, policyNum) {
                        val toastText = if (it) {
                            resources.getString(R.string.policy_copy_success_tpsl)
                        } else {
                            resources.getString(R.string.policy_copy_fail_tpsl)
                        }
                        showCustomToast(toastText)
                    }
                }
            }
        })
    }

    fun showCustomToast(toastText: String) {
        CustomToast.Builder().setContext(this).setToastText(toastText).build().show()
    }

    override fun loadTrialPolicySucc(list: ArrayList<PolicyListItem>) {
        policyList = list
        // Clears selection on every item before display. policyList and list are the same object,
        // so the adapter sees the cleared flags.
        policyList.forEach {
            it.isSelected = false
        }
        adapter.setPolicyList(list)
        // Hides the hint only for an empty list. Otherwise its visibility stays as the layout set
        // it.
        if (list.isEmpty()) {
            findViewById<LinearLayout>(R.id.ll_hint_tpsl).visibility = View.GONE
        }
    }

    override fun loadTrialPolicyFail(message: String) {
        showMessage(message)
    }
}
