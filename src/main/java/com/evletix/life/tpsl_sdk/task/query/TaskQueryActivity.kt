/*
 * Lets the user pick a policy type, enter one or two numbers, and submit a policy lookup through
 * the presenter. Choosing a type in the select dialog sets policyType, relabels and clears the
 * inputs, and shows the second field only for type 2. Every text change and every type change
 * recomputes whether the query button is enabled. The query click combines policyType, the field
 * values and agent data from Configs into a QueryPolicyRequest. A success opens
 * TaskQueryResultActivity with the response as an extra, a failure shows its message, and an
 * "add_task_succ" string posted on EventBus closes the screen.
 */
package com.evletix.life.tpsl_sdk.task.query

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.CustomSelectDialog
import com.evletix.life.tpsl_sdk.service.model.QueryPolicyRequest
import com.evletix.life.tpsl_sdk.service.model.QueryPolicyResponse
import com.evletix.life.tpsl_sdk.task.result.TaskQueryResultActivity
import com.evletix.life.tpsl_sdk.utils.Configs

import kotlinx.android.synthetic.main.activity_task_query_tpsl.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TaskQueryActivity : BaseMVPActivity<ITaskQueryView,ITaskQueryPresenter>(),ITaskQueryView{

    /**
     * Starts at 0, meaning no type is chosen yet; updateQueryBtnState keeps the button disabled
     * until the dialog sets 1 or 2.
     */
    private var policyType: Int = 0 //1-新契约   2-保全
    /**
     * Built on first use and then reused, so its listeners are created only once.
     */
    private var selectDialog: CustomSelectDialog? = null

    override fun createPresenter(): ITaskQueryPresenter = TaskQueryPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unregistered in onDestroy, so the subscription lasts exactly as long as the activity.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_task_query_tpsl)
        initWidget()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initWidget() {
        initToolbar()
        et_policy_type.setOnClickListener {
            showPolicyTypeSelectDialog()
        }

        // Runs on every edit, including the setText("") calls in the dialog listeners, so the
        // button state always matches the fields.
        et_policy_number.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateQueryBtnState()
            }

        })
        et_baoquan_number.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateQueryBtnState()
            }

        })

        tv_query.setOnClickListener {
            val agentCode = Configs.agentInfo.agentCode
            val agentType = Configs.agentInfo.agentType
            // Example: with type 2, field one goes to newUnderwritingNo, field two to policyNo,
            // proposalNo is empty and the system is POS-PS; with type 1, field one goes to
            // proposalNo, the other two are empty and the system is NB.
            val newUnderwritingNo = if(policyType == 2) et_policy_number.text.toString() else ""
            val policyNo = if(policyType == 2) et_baoquan_number.text.toString() else ""
            val proposalNo = if(policyType == 1) et_policy_number.text.toString() else ""
            val policySystem =   if(policyType == 1) "NB" else "POS-PS" //保单系统 NB 承保系统，POS-PS 保全系统
            val request = QueryPolicyRequest(
                agentCode = agentCode,
                agentType = agentType,
                newUnderwritingNo = newUnderwritingNo,
                policyNo = policyNo,
                proposalNo = proposalNo,
                policySystem = policySystem
            )
            presenter.queryPolicy(request)
        }
    }

    private fun initToolbar() {
        iv_back_tpsl.setOnClickListener {
            onBackPressed()
        }
        iv_center_tpsl.visibility = View.GONE
        tv_title_tpsl.visibility = View.VISIBLE
        tv_title_tpsl.text = "单号查询"
        iv_right_tpsl.visibility = View.GONE
    }

    private fun updateQueryBtnState() {
        // Example: type 2 with field one filled but the visible second field empty gives false;
        // type 1 hides the second field, so only field one must be non-empty.
        var queryEnable = policyType!=0 && !TextUtils.isEmpty(et_policy_number.text)
        if(et_baoquan_number.visibility == View.VISIBLE){
            queryEnable = queryEnable && !TextUtils.isEmpty(et_baoquan_number.text)
        }
        tv_query.isEnabled = queryEnable
    }


    private fun showPolicyTypeSelectDialog() {
        // Does nothing while the activity is finishing or while the dialog is already on screen.
        if(isFinishing){
            return
        }
        if(selectDialog!=null && selectDialog!!.isShowing){
            return
        }
        if(selectDialog == null){
            selectDialog = CustomSelectDialog.Builder().setContext(this)
                .setMessage("请选择")
                .setTopText("新契约")
                .setMiddleText("保全")
                .setCancelText("取消")
                .showBottom(false)
                .setOnTopListener({
                    // Switching type clears both fields and hides the second one, then re-checks
                    // the button, so a number typed for the other type is not carried over.
                    selectDialog!!.dismiss()
                    policyType = 1
                    et_policy_type.setText("新契约")
                    et_policy_number.hint = "请输入投保单号"
                    et_policy_number.setText("")
                    et_baoquan_number.visibility = View.GONE
                    et_baoquan_number.setText("")
                    view_baoquan_line.visibility = View.GONE
                    updateQueryBtnState()
                })
                .setOnMiddleListener({
                    selectDialog!!.dismiss()
                    // Showing the second field and its divider is what makes that field required
                    // in updateQueryBtnState.
                    policyType = 2
                    et_policy_type.setText("保全")
                    et_policy_number.hint = "请输保单号"
                    et_policy_number.setText("")
                    et_baoquan_number.visibility = View.VISIBLE
                    et_baoquan_number.setText("")
                    view_baoquan_line.visibility = View.VISIBLE
                    updateQueryBtnState()
                })
                .setOnCancelListener({
                    selectDialog!!.dismiss()
                })
                .build()
        }
        selectDialog?.show()
        // Applied after each show, so a tap outside the dialog dismisses it without changing the
        // type.
        selectDialog?.setCanceledOnTouchOutside(true)
    }

    override fun queryPolicySucc(result: QueryPolicyResponse) {
        val intent = Intent(this, TaskQueryResultActivity::class.java)
        // The cast selects the Parcelable overload of putExtra; it throws if QueryPolicyResponse
        // does not implement Parcelable.
        intent.putExtra("policy_detial", result as Parcelable)
        startActivity(intent)
    }

    override fun queryPolicyFail(message: String) {
        showMessage(message)
    }

    /*************** EventBus 回调接收 **********************/
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun receive(evnet: Any) {
        // Events of any type arrive here on the main thread; only the exact string "add_task_succ"
        // finishes the activity, and all others are ignored.
        run {
            if (evnet is String) {
                if (evnet == "add_task_succ") {
                    finish()
                }
            }
        }
    }
}
