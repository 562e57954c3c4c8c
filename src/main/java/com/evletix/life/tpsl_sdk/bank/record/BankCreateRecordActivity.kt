/*
 * Prepares a bank recording session and hands it to RecordActivity. A "bank_rectify" launch takes
 * the policy identifiers from intent extras. Any other launch first parses a
 * CreateTempPolicyRequest from JSON and asks the presenter to create a temporary policy. Both
 * paths then call loadConfig, and loadConfigSucc leads to toLocalRecord, which starts the
 * recording screen and finishes this one. Any failure shows a message and closes the page; the
 * lateinit fields must be filled before toLocalRecord reads them.
 */
package com.evletix.life.tpsl_sdk.bank.record

import android.content.Intent
import android.os.Bundle

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.record.contract.BankCreateRecordPresenter
import com.evletix.life.tpsl_sdk.bank.record.contract.IBankCreateRecordPresenter
import com.evletix.life.tpsl_sdk.bank.record.contract.IBankCreateRecordView
import com.evletix.life.tpsl_sdk.bank.service.model.CreateTempPolicyRequest
import com.evletix.life.tpsl_sdk.bank.service.model.CreateTempPolicyResponse
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.CustomSelectDialog
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.utils.ConfigUtils
import com.evletix.life.tpsl_sdk.utils.GsonUtils

class BankCreateRecordActivity : BaseMVPActivity<IBankCreateRecordView, IBankCreateRecordPresenter>(),
    IBankCreateRecordView {

    private lateinit var from: String
    private lateinit var pageFrom: String
    private lateinit var recordType: String
    private lateinit var scanDateTime: String
    private lateinit var dirPath: String
    /**
     * On the rectify path this is set in onCreate, and on the new path in createTempPolicySucc, so
     * it is only safe to read after either has run.
     */
    private lateinit var busiNums: String
    private lateinit var configCodes: String

    private lateinit var appntName: String
    /**
     * Only the rectify path assigns this, so new records pass an empty string to RecordActivity.
     */
    private var applyOrPolicyCode: String = ""
    private var appntGender: Int = 0
    private lateinit var productCodeName: String
    private lateinit var bankCode: String

    /**
     * Filled by loadConfigSucc. Only rtcConfig is required; the others may stay null and are
     * passed through as null extras.
     */
    private var rtcConfig: String? = null
    private var docShowConfig: String? = null
    private var speechShowConfig: String? = null
    private var watermarkConfig: String? = null
    private var forceReadConfig: String? = null

    /**
     * Built lazily on first use and reused for later calls to showRecordDialog.
     */
    private var recordDialog: CustomSelectDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_create_record_tpsl)

        scanDateTime = ""
        // The millisecond suffix gives each launch its own subdirectory under the app's external
        // files directory.
        dirPath = "${getExternalFilesDir("")}/${System.currentTimeMillis()}"
        configCodes =
            ConfigUtils.generateConfigCodes(
                "RTC",
                "DOCSHOW",
                "WATERMARK",
                "FORCEREAD"
            )

        // A missing extra falls back to "bank_create", and any value other than "bank_rectify"
        // takes the new-policy branch.
        from = intent.getStringExtra("from") ?: "bank_create"
        pageFrom = intent.getStringExtra("page_from") ?: "bank_create"
        if(from == "bank_rectify"){// 整改
            applyOrPolicyCode = intent.getStringExtra("apply_or_policy_code")
            busiNums = intent.getStringExtra("businums") ?: ""
            recordType = intent.getStringExtra("record_type") ?: ""
            appntName = intent.getStringExtra("applicant_name") ?: ""
            productCodeName = intent.getStringExtra("product_name") ?: ""
            bankCode = intent.getStringExtra("bank_code") ?: ""

            // The rectify path skips temporary policy creation because the identifiers are already
            // known, and goes straight to loading configuration.
            presenter.loadConfig(arrayListOf(busiNums), recordType, configCodes)

        }else{ //new
            val jsonStr: String = intent.getStringExtra("bank_json") ?: ""
            // A missing extra gives an empty string to parse. A null result finishes the page
            // before the presenter is ever called.
            val createTempPolicyRequest = GsonUtils.parseObject(jsonStr, CreateTempPolicyRequest::class.java)
            if (createTempPolicyRequest == null) {
                closePage()
                return
            }
            appntName = createTempPolicyRequest.appntName
            productCodeName = createTempPolicyRequest.productCodeName
            bankCode = createTempPolicyRequest.bankCode

            // The result arrives asynchronously through createTempPolicySucc or
            // createTempPolicyFail.
            presenter.createTempPolicy(createTempPolicyRequest)
        }
    }

    override fun createPresenter(): IBankCreateRecordPresenter {
        return BankCreateRecordPresenter(this)
    }

    override fun createTheme(): Int {
        return R.style.AppTheme_Translucent_tpsl
    }


    /**
     * The response fields are stored before loadConfig is called because toLocalRecord later reads
     * busiNums and recordType from these fields.
     */
    override fun createTempPolicySucc(response: CreateTempPolicyResponse) {
        busiNums = response.busiNums
        recordType = response.recordType
        presenter.loadConfig(arrayListOf(busiNums), recordType, configCodes)
    }

    /**
     * Hides the loading indicator before finishing so it is not left visible.
     */
    override fun createTempPolicyFail(msg: String) {
        hideLoading()
        showMessage(msg)
        closePage()
    }

    override fun loadConfigSucc(response: ConfigResponse) {

        // RTC is mandatory. A missing value is routed through loadConfigFail, so the page closes
        // without recording.
        rtcConfig = ConfigUtils.parseConfigValue("RTC", response.dataItems)
        if(rtcConfig == null) {
            loadConfigFail("get rtcConfig fail")
            return
        }

        docShowConfig = ConfigUtils.parseConfigValue("DOCSHOW", response.dataItems)
        speechShowConfig = ConfigUtils.parseConfigValue("VoiceBroadcast", response.dataItems)
        watermarkConfig = ConfigUtils.parseConfigValue("WATERMARK", response.dataItems)
        forceReadConfig = ConfigUtils.parseConfigValue("FORCEREAD", response.dataItems)

        toLocalRecord()
    }

    override fun loadConfigFail(message: String) {
        hideLoading()
        showMessage(message)
        closePage()
    }

    private fun closePage() {
        finish()
    }
    /**
     * Returns early if the activity is finishing or the dialog is already showing. The top option
     * starts local recording and the cancel option closes the page.
     */
    private fun showRecordDialog() {
        if (isFinishing) {
            return
        }
        if (recordDialog != null && recordDialog!!.isShowing) {
            return
        }
        if (recordDialog == null) {
            recordDialog = CustomSelectDialog.Builder()
                .setContext(this)
                .setMessage("请选择录制方式")
                .setTopText("现场重录")
                .setMiddleText("远程重录")
                .setCancelText("取消")
                .setOnTopListener {
                    recordDialog!!.dismiss()
                    toLocalRecord()
                }.setOnMiddleListener {
                    recordDialog!!.dismiss()
                }.setOnCancelListener {
                    recordDialog!!.dismiss()
                    closePage()
                }.build()
        }
        recordDialog?.show()
        recordDialog?.setCanceledOnTouchOutside(true)
    }

    private fun toLocalRecord() {
        // Only one identifier is ever sent, wrapped as a single-element list.
        val policyNumList = arrayListOf(busiNums)
        val applicantBirthday: String? = null
        val intent = Intent(this, RecordActivity::class.java)
        intent.putStringArrayListExtra("policy_num_list", policyNumList)
        intent.putExtra("dir_path", dirPath)
        intent.putExtra("from", from)
        intent.putParcelableArrayListExtra("id_num", null)
        intent.putExtra("scan_date_time", scanDateTime)
        intent.putExtra("page_from", pageFrom)
        intent.putExtra("applicant_name", appntName)
        intent.putExtra("applicant_gender", appntGender)
        intent.putExtra("record_type", recordType)
        intent.putExtra("docShow_config", docShowConfig)
        intent.putExtra("speechShow_config", speechShowConfig)
        intent.putExtra("watermark_config", watermarkConfig)
        intent.putExtra("force_read_config", forceReadConfig)
        intent.putExtra("applicant_birthday", applicantBirthday)
        intent.putExtra("product_name", productCodeName)
        intent.putExtra("bank_code", bankCode)
        intent.putExtra("apply_or_policy_code", applyOrPolicyCode)
        hideLoading()
        startActivity(intent)
        // Finishing right after startActivity removes this translucent page from the back stack,
        // so returning from RecordActivity does not land here.
        closePage()
    }

    override fun getOrientation(): Int {
        return -11
    }
}
