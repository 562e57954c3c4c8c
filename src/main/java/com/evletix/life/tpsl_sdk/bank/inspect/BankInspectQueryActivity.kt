/*
 * Drives a query screen for inspection results on bank policies. The bank is chosen on a separate
 * selection screen, and the policy number is typed in. The query button is enabled only while both
 * fields hold text. Tapping it passes the policy number and the stored bank code to the presenter.
 * The presenter then calls back either the success method, which opens the detail screen with the
 * result, or the failure method, which shows the message.
 */
package com.evletix.life.tpsl_sdk.bank.inspect

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.detail.BankPolicyDetailActivity
import com.evletix.life.tpsl_sdk.bank.inspect.contract.BankInspectQueryPresenter
import com.evletix.life.tpsl_sdk.bank.inspect.contract.IBankInspectQueryPresenter
import com.evletix.life.tpsl_sdk.bank.inspect.contract.IBankInspectQueryView
import com.evletix.life.tpsl_sdk.bank.select.BankSelectActivity
import com.evletix.life.tpsl_sdk.bank.service.model.PolicyInspectResult
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import kotlinx.android.synthetic.main.activity_bank_inspect_query_tpsl.*

class BankInspectQueryActivity : BaseMVPActivity<IBankInspectQueryView, IBankInspectQueryPresenter>(), IBankInspectQueryView {

    // Matched in onActivityResult so that only replies from the bank selection screen are handled.
    private  val  BANK_SELECT_REQ_CODE = 110

    private var curBankName:String? = null
    // Set only when a selection returns both a code and a name. Until then it is null, and the
    // query sends an empty string instead.
    private var curBankCode:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_inspect_query_tpsl)
        initWidget()


    }

    override fun createPresenter(): IBankInspectQueryPresenter {
        return BankInspectQueryPresenter(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled selection fails the RESULT_OK check, so the previous choice is kept.
        if (requestCode == BANK_SELECT_REQ_CODE && resultCode == Activity.RESULT_OK) {
            val bankCode = data?.getStringExtra("bank_code")
            val bankName = data?.getStringExtra("bank_name")
            // Both extras must be non-empty, so the code and the name are always updated together
            // or not at all.
            if (!TextUtils.isEmpty(bankCode) && !TextUtils.isEmpty(bankName)) {
                curBankCode = bankCode
                curBankName = bankName

                // Setting the text fires the watcher below, which re-evaluates whether the query
                // button is enabled.
                et_bank_name.setText(bankName)
            }
        }
    }

    override fun queryPolicyInspectResultSucc(result: PolicyInspectResult) {
        val intent = Intent(this, BankPolicyDetailActivity::class.java)
        // PolicyInspectResult must be Parcelable or Serializable for this putExtra overload to
        // apply.
        intent.putExtra("bank_policy_detial", result)
        intent.putExtra("from_inspect", true)
        startActivity(intent)
    }

    override fun queryPolicyInspectResultFail(msg: String) {
        showMessage(msg)
    }

    private fun initWidget() {
        initToolbar()
        // A click opens the selection screen for a result instead of relying on typing. The reply
        // arrives in onActivityResult.
        et_bank_name.setOnClickListener {
            startActivityForResult(Intent(this, BankSelectActivity::class.java), BANK_SELECT_REQ_CODE)
        }
        et_bank_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Both fields share this check, so an edit to either one can enable or disable the
            // button.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateQueryBtnState()
            }
        })

        et_policy_number.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateQueryBtnState()
            }
        })

        tv_query.setOnClickListener {
            val policyNum = et_policy_number.text.toString()
            // A null bank code becomes an empty string here. The presenter passes it on unchecked.
            presenter.queryPolicyInspectResult(policyNum, curBankCode?:"")
        }

    }

    private fun initToolbar() {
        iv_back_tpsl.setOnClickListener {
            onBackPressed()
        }

        // Hides the centre image and shows a text title in its place.
        iv_center_tpsl.visibility = View.GONE
        tv_title_tpsl.visibility = View.VISIBLE

        tv_title_tpsl.text = "质检结果查询"

        iv_right_tpsl.visibility = View.GONE

    }

    // TextUtils.isEmpty is true only for null or zero length. A field holding just " " counts as
    // filled and enables the button.
    private fun updateQueryBtnState() {
        if (!TextUtils.isEmpty(et_bank_name.text) && !TextUtils.isEmpty(et_policy_number.text)) {
            tv_query.isEnabled = true
        } else {
            tv_query.isEnabled = false
        }
    }
}
