/*
 * Shows one queried policy record passed in by intent and lets the user add it as a task. onCreate
 * reads the record before initWidget, which fills every field from it. The add button builds an
 * AddTaskRequest from the record plus agent data in Configs and hands it to the presenter. The
 * presenter answers through addTaskSucc or addTaskFail.
 */
package com.evletix.life.tpsl_sdk.task.result

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.service.model.AddTaskRequest
import com.evletix.life.tpsl_sdk.service.model.QueryPolicyResponse
import com.evletix.life.tpsl_sdk.utils.Configs

import org.greenrobot.eventbus.EventBus

class TaskQueryResultActivity : BaseMVPActivity<ITaskQueryResultView, ITaskQueryResultPresenter>(), ITaskQueryResultView {

    override fun createPresenter(): ITaskQueryResultPresenter {
        return TaskQueryResultPresenter(this)
    }

    /**
     * Assigned in onCreate before initWidget runs. Any earlier read throws because the property is
     * lateinit.
     */
    private lateinit var result: QueryPolicyResponse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_query_result_tpsl)
        // The cast throws if the "policy_detial" extra is missing or holds another type. The
        // launching screen must therefore always put a QueryPolicyResponse under that key.
        result = intent.getParcelableExtra<Parcelable>("policy_detial") as QueryPolicyResponse
        initWidget()
    }

    private fun initWidget() {
        initToolbar()

        // Only "POS-PS" records show policyNo, posNo and posDate. Every other recordType, null
        // included, shows prtNo and applyDate instead.
        if (result.recordType == "POS-PS") {
            ( findViewById<TextView>(R.id.tv_title)).text = "保全单信息"
            (findViewById<TextView>(R.id.tv_policy_number_label)).text = "保单号"
            (findViewById<TextView>(R.id.tv_policy_number)).text = result.policyNo
            // The pos number row appears only in this branch.
            findViewById<RelativeLayout>(R.id.view_baoquan_number).visibility = View.VISIBLE
            ( findViewById<TextView>(R.id.tv_baoquan_number)).text = result.posNo
            ( findViewById<TextView>(R.id.tv_insurance_name)).text = result.apptName
            ( findViewById<TextView>(R.id.tv_insurance_date_label)).text = "保全申请日期"
            ( findViewById<TextView>(R.id.tv_insurance_date)).text = result.posDate
        } else {
            ( findViewById<TextView>(R.id.tv_title)).text = "新契约单信息"
            (findViewById<TextView>(R.id.tv_policy_number_label)).text = "投保单号"
            (findViewById<TextView>(R.id.tv_policy_number)).text = result.prtNo
            // Hides the pos number row, because this record type has no posNo to show.
            findViewById<RelativeLayout>(R.id.view_baoquan_number).visibility = View.GONE
            ( findViewById<TextView>(R.id.tv_insurance_name)).text = result.apptName
            ( findViewById<TextView>(R.id.tv_insurance_date_label)).text = "投保日期"
            ( findViewById<TextView>(R.id.tv_insurance_date)).text = result.applyDate
        }
    }

    private fun initToolbar() {
        findViewById<ImageView>(R.id.iv_back_tpsl).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tv_title_tpsl).run {
            visibility = View.VISIBLE
            text = "查询结果"
        }

        findViewById<TextView>(R.id.tv_add).run {
            setOnClickListener {
                // Null record fields become empty strings, so the request never carries null for
                // these four values.
                val request = AddTaskRequest(Configs.agentInfo.agentCode, Configs.agentInfo.agentType
                    , result.policyNo ?: "", result.posNo ?: "", result.prtNo ?: "", result.recordType ?: "")
                presenter.addTask(request)
            }
        }
    }

    override fun addTaskSucc() {
        // After closing, it posts the plain string "add_task_succ" to the default EventBus, so
        // subscribers to String events can react.
        finish()
        EventBus.getDefault().post("add_task_succ")
    }

    override fun addTaskFail(message: String) {
        // The screen stays open on failure, so the add button can be pressed again.
        showMessage(message)
    }
}
