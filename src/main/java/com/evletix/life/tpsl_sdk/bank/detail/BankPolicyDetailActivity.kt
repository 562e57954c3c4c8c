/*
 * Shows the details of one bank policy inspection result that arrives in the launching intent.
 * onCreate reads the extras and then initWidget fills the text fields and maps the status code to
 * a label. When the status is "L", initWidget also lists the numbered quality-check items, and
 * outside inspect mode it shows a button that opens BankCreateRecordActivity with the policy's
 * data. The activity is registered on the default EventBus from onCreate until onDestroy, and it
 * closes itself when the "bank_rectify_record_finish" string is posted.
 */
package com.evletix.life.tpsl_sdk.bank.detail

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.record.BankCreateRecordActivity
import com.evletix.life.tpsl_sdk.bank.service.model.PolicyInspectResult
import com.evletix.life.tpsl_sdk.bank.service.model.StepQCResult
import com.evletix.life.tpsl_sdk.base.BaseActivity
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import kotlinx.android.synthetic.main.activity_bank_policy_detail_tpsl.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BankPolicyDetailActivity : BaseActivity() {

    private lateinit var piResult: PolicyInspectResult
    /**
     * Defaults to false when the extra is absent; it picks both titles and keeps the rectify
     * button hidden when true.
     */
    private var fromInspect = false
    /**
     * Falls back to an empty string and is passed unchanged to the rectify screen.
     */
    private lateinit var applyOrPolicyCode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_policy_detail_tpsl)
        // Registered here and unregistered in onDestroy, so receive only fires while this activity
        // exists.
        EventBus.getDefault().register(this)

        // The key is spelled as shown and must match the one the caller uses.
        piResult = intent.getParcelableExtra("bank_policy_detial")
        fromInspect = intent.getBooleanExtra("from_inspect", false)
        applyOrPolicyCode = intent.getStringExtra("apply_or_policy_code") ?: ""
        initWidget()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initWidget() {
        initToolbar()
        tv_title.text = if (fromInspect) "投保单信息" else "整改单信息"
        if (piResult == null) return

        //保单信息
        tv_policy_number.text = piResult.busiNum ?: "--"
        tv_bank.text = piResult.bankName ?: "--"
        tv_record_time.text = piResult.lastRecordTime ?: "--"
        tv_upload_time.text = piResult.lastUploadTime ?: "--"
        tv_inspect_time.text = piResult.lastQcTime ?: "--"
        tv_holder.text = piResult.appnt?.name ?: "--"
        // Most codes match in one case only, so "k" falls to the else label, while "p", "q" and
        // "s" are accepted in either case; a null status also reaches else.
        tv_state.text = when (piResult.latestRecordStatus) {
            "P", "p" -> "不质检"
            "K" -> "待上传"
            "W" -> "待录"
            "D", "X", "B" -> "数据处理中"
            "J" -> "上传中"
            "Q", "q" -> "双录结束"
            "M" -> "质检中"
            "S", "s" -> "质检通过"
            "L" -> "质检不通过"
            else -> "未知"
        }

        //质检项
        //状态为质检不通过时需要显示质检项
        if (piResult.latestRecordStatus == "L") {
            view_inspect.visibility = View.VISIBLE
            // Items are numbered from 1, so the third step is shown as "3. <pointName>"; a null or
            // empty list leaves the visible container empty.
            piResult.stepQCResults?.takeIf { it.isNullOrEmpty().not() }
                ?.forEachIndexed { index, stepQCResult ->
                    view_inspect.addView(createItemView(index + 1, stepQCResult))
                }
        } else {
            view_inspect.visibility = View.GONE
        }

        //开始整改按钮
        tv_start_rectify.visibility =
            if (piResult.latestRecordStatus == "L" && fromInspect.not()) View.VISIBLE else View.GONE
        // The listener is always attached but can only be clicked when the status is "L" and the
        // screen is not in inspect mode.
        tv_start_rectify.setOnClickListener {
            val intent = Intent(this, BankCreateRecordActivity::class.java)
            // Both "from" and "page_from" carry the same "bank_rectify" marker.
            intent.putExtra("from", "bank_rectify")
            intent.putExtra("page_from", "bank_rectify")
            intent.putExtra("businums", piResult.busiNum)
            intent.putExtra("record_type", piResult.recordType)
            intent.putExtra("applicant_name", piResult.appnt?.name)
            intent.putExtra("product_name", piResult.productName)
            intent.putExtra("bank_code", piResult.bankCode)
            intent.putExtra("apply_or_policy_code", applyOrPolicyCode)
            startActivity(intent)
        }

        //内容区域底部padding，按钮显示时留出按钮空间
        val padding = DisplayUtils.dip2px(applicationContext, if (tv_start_rectify.visibility == View.VISIBLE) 80f else 20f)
        view_detial_content.setPadding(0, 0, 0, padding)
    }

    private fun initToolbar() {
        iv_back_tpsl.setOnClickListener { onBackPressed() }
        iv_center_tpsl.visibility = View.GONE
        tv_title_tpsl.apply {
            visibility = View.VISIBLE
            text = if (fromInspect) "质检结果查询" else "整改单双录"
        }
        iv_right_tpsl.visibility = View.GONE
    }

    // 创建item view
    private fun createItemView(index: Int, stepQCResult: StepQCResult): View {
        // Inflated with no parent, so the item's root layout_ attributes are not applied when it
        // is added to view_inspect.
        val root = LayoutInflater.from(this).inflate(R.layout.layout_bank_inspect_item_tpsl, null)
        root.findViewById<TextView>(R.id.tv_title).text = "$index. ${stepQCResult.pointName}"
        root.findViewById<TextView>(R.id.tv_desc).text = stepQCResult.pointCheckDesc
        return root
    }

    /**
     * Runs on the main thread, so finish is called on the UI thread; every posted object arrives
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receive(evnet: Any) {
        // Only this exact string closes the screen; all other events are ignored.
        if (evnet is String && "bank_rectify_record_finish" == evnet) {
            finish()
        }
    }
}
