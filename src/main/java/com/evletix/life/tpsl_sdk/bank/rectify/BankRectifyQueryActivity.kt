/*
 * Lets the user pick a bank and enter an apply or policy number, then asks the presenter for that
 * policy's inspection result and opens the detail screen when it succeeds. The bank is chosen in
 * BankSelectActivity, which is started for a result with request code 110. The returned code is
 * kept in curBankCode and the name is shown in et_bank_name. Text watchers on both fields keep the
 * query button enabled only while both hold text. The screen also listens on the default EventBus
 * from onCreate to onDestroy and closes itself on one specific string event.
 */
package com.evletix.life.tpsl_sdk.bank.rectify

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.detail.BankPolicyDetailActivity
import com.evletix.life.tpsl_sdk.bank.rectify.contract.BankRectifyQueryPresenter
import com.evletix.life.tpsl_sdk.bank.rectify.contract.IBankRectifyQueryPresenter
import com.evletix.life.tpsl_sdk.bank.rectify.contract.IBankRectifyQueryView
import com.evletix.life.tpsl_sdk.bank.select.BankSelectActivity
import com.evletix.life.tpsl_sdk.bank.service.model.PolicyInspectResult
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity

import kotlinx.android.synthetic.main.activity_bank_rectify_query_tpsl.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BankRectifyQueryActivity : BaseMVPActivity<IBankRectifyQueryView, IBankRectifyQueryPresenter>(), IBankRectifyQueryView {

    /**
     * 当前银行
     */
    private var curBankCode: String? = null
    /**
     * Set together with curBankCode, and only from a picker result where both the code and the
     * name are non-empty.
     */
    private var curBankName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_rectify_query_tpsl)
        // 注册接收事件订阅
        EventBus.getDefault().register(this)
        initWidget()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 取消接收事件订阅
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker's request code 110 with RESULT_OK is handled, so a cancelled picker
        // leaves the previous bank in place.
        if (requestCode == 110 && resultCode == RESULT_OK) {
            val bankCode = data?.getStringExtra("bank_code")
            val bankName = data?.getStringExtra("bank_name")
            // If either extra is null or empty, the previous selection stays. Calling setText
            // fires the bank field's watcher, which recomputes the query button state.
            if (!TextUtils.isEmpty(bankCode) && ! TextUtils.isEmpty(bankName)){
                curBankCode = bankCode
                curBankName = bankName
                et_bank_name.setText(bankName)
            }
        }
    }

    override fun createPresenter(): IBankRectifyQueryPresenter {
        return BankRectifyQueryPresenter(this)
    }

    override fun queryPolicyInspectResultSucc(result: PolicyInspectResult, applyOrPolicyCode: String){
        val jump = Intent(this, BankPolicyDetailActivity::class.java)
        jump.putExtra("bank_policy_detial", result)
        jump.putExtra("apply_or_policy_code", applyOrPolicyCode)
        // Starts the detail activity with the inspection result, the number the user typed and
        // from_inspect set to false as keyed extras.
        jump.putExtra("from_inspect", false)
        startActivity(jump)
    }

    override fun queryPolicyInspectResultFail(msg: String) {
        showMessage(msg)
    }

    /**
     * 控件相关操作方法
     */
    private fun initWidget() {
        initToolbar()
        // Tapping the bank field opens the picker instead of accepting typed input. The picker's
        // reply comes back in onActivityResult under the same code 110.
        et_bank_name.setOnClickListener {
            startActivityForResult(
                    Intent(this, BankSelectActivity::class.java),
                    110)
        }
        et_bank_name.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every edit of the bank field, including the setText made after a bank is
                // picked.
                updateQueryBtnState()
            }
        })
        et_policy_number.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every edit of the policy number, so the button state always follows both
                // fields.
                updateQueryBtnState()
            }
        })
        tv_query.setOnClickListener {
            // Sends the trimmed-free typed text and the chosen bank code, or an empty string when
            // curBankCode is null. The button check only looks at the field texts, not at
            // curBankCode.
            presenter.queryPolicyInspectResult(et_policy_number.text.toString(), curBankCode ?: "")
        }
    }

    /**
     * 标题栏初始化
     */
    private fun initToolbar() {
        iv_back_tpsl.setOnClickListener { onBackPressed() }
        iv_center_tpsl.visibility = View.GONE
        tv_title_tpsl.apply {
            visibility = View.VISIBLE
            text = "整改单双录"
        }
        iv_right_tpsl.visibility = View.GONE
    }

    /**
     * 更新查询按钮状态
     */
    private fun updateQueryBtnState() {
        // The button is enabled only while both fields hold at least one character. For example, a
        // bank name with an empty policy number keeps it disabled.
        tv_query.isEnabled = !TextUtils.isEmpty(et_bank_name.text) && !TextUtils.isEmpty(et_policy_number.text)
    }

    /**
     * 接收事件处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun receive(evnet: Any) {
        // Any other event object, or any other string, is ignored.
        if (evnet is String && evnet == "bank_rectify_record_finish"){
            finish()
        }
    }

}
