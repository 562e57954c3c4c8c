/*
 * Shows the pending-recording screen for one applicant's policies. It collects an ID photo for the
 * applicant and for each insured person, lets the user merge or remove further policies, and
 * starts either a local recording or a remote meeting. onCreate reads the intent extras, builds
 * the widgets and asks the presenter for the main policy detail. The presenter's success callbacks
 * then fill policyList, give each policy an insured-to-photo Uri map and parse the config strings.
 * Photo results come back through onActivityResult into updateUIWhenIDPicChange, which stores the
 * Uri and recomputes which record buttons are enabled. The record buttons go through the presenter
 * (a verify session or room creation), then an optional agent check by face or SMS, and end in
 * toRecord, toMeeting or toFaceVerify, which copy the shared fields into an intent; photos live
 * under dirPath, which is deleted when the user confirms leaving.
 */
package com.evletix.life.tpsl_sdk.detail

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.adapter.PolicyDetailAdapter
import com.evletix.life.tpsl_sdk.detail.adapter.PolicyDetailItemDecoration
import com.evletix.life.tpsl_sdk.detail.contract.IPolicyDetailPresenter
import com.evletix.life.tpsl_sdk.detail.contract.IPolicyDetailView
import com.evletix.life.tpsl_sdk.detail.contract.PolicyDetailPresenter
import com.evletix.life.tpsl_sdk.detail.ui.AddPolicyDialog
import com.evletix.life.tpsl_sdk.detail.ui.AddPolicyView
import com.evletix.life.tpsl_sdk.dialog.AgentIdentityVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.dialog.PictureSelectDialog
import com.evletix.life.tpsl_sdk.dialog.SmsVerifyDialog
import com.evletix.life.tpsl_sdk.dialog.WarningDialog
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.faceverify.FaceVerifyActivity
import com.evletix.life.tpsl_sdk.photograph.IDPhotographyActivity
import com.evletix.life.tpsl_sdk.record.RecordActivity
import com.evletix.life.tpsl_sdk.rtc.MeetingActivity
import com.evletix.life.tpsl_sdk.rtc.model.meeting.TRTCMeeting
import com.evletix.life.tpsl_sdk.service.model.Applicant
import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.CreateRoomRequest
import com.evletix.life.tpsl_sdk.service.model.CreateRoomResponse
import com.evletix.life.tpsl_sdk.service.model.Insured
import com.evletix.life.tpsl_sdk.service.model.LocalVerifyResponse
import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.service.model.QRCode
import com.evletix.life.tpsl_sdk.service.model.RtcConfig
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifyAgent
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSResponse
import com.evletix.life.tpsl_sdk.utils.AgentVerifyType
import com.evletix.life.tpsl_sdk.utils.ConfigUtils
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.LocationUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.UriUtils
import com.google.gson.Gson

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Acts both as the MVP view for PolicyDetailPresenter and as the owner of all screen state. The
 * presenter reports every request result back through the IPolicyDetailView overrides below.
 */
class PolicyDetailActivity : BaseMVPActivity<IPolicyDetailView, IPolicyDetailPresenter>(),
    IPolicyDetailView {
    /**
     * Add-policy dialog. It is never assigned in this class; when it is non-null, it is handed
     * applicantList again after each change to that list.
     */
    var dialog: AddPolicyDialog? = null
    /**
     * Policy picked on the previous screen. Its busiNum seeds the first load, and its applicant is
     * the header person whose photo is required first.
     */
    private lateinit var applicantItem: PolicyListItem
    /**
     * This and the next three config strings are parsed from each ConfigResponse by code. They are
     * never read here, only forwarded as extras to the next screen.
     */
    private var forceReadConfig: String? = null
    private var watermarkConfig: String? = null
    private var speechShowConfig: String? = null
    private var docShowConfig: String? = null
    /**
     * Candidate policies that can still be merged. Items move from here into selectedList when
     * they are merged, and come back when they are removed.
     */
    lateinit var applicantList: ArrayList<PolicyListItem>
    /**
     * Product types from Configs.multiInOneParams. Together with allProducts they decide which
     * products block merged recording (see handleMergeRecordList).
     */
    private var mergeRecordProductLists: ArrayList<String>? = null
    private var allProducts = false
    private var mergeRecord = false
    private var agentVerifyDialog: AgentIdentityVerifyDialog? = null
    /**
     * Merged policies as PolicyListItem, kept so that a removal can put the same object back into
     * applicantList.
     */
    private val selectedList = arrayListOf<PolicyListItem>()
    /**
     * Policies in the recording, each with its map of insured to photo Uri. It stays null until
     * the first load succeeds, so several methods first check it for null.
     */
    private var policyList: ArrayList<PolicyDetailItem>? = null
    /**
     * RTC config as a JSON string. rtcIconAdapt decodes it with Gson, so it must be non-null by
     * then.
     */
    private var rtcConfig: String? = null
    private var pictureSelectDialog: PictureSelectDialog? = null
    private var smsVerifyTipDialog: BaseSelectDialog? = null
    private var smsVerifyDialog: SmsVerifyDialog? = null
    /**
     * Agent to verify and the verification session. Both come from createRoomSucc or
     * getVerifySessionSucc, and both must be set before sendSMS or SMS verification can send a
     * request.
     */
    private var verifyAgent: VerifyAgent? = null
    private var sessionId: String? = null
    /**
     * Room values from createRoomSucc. They keep their defaults on the local path but are still
     * forwarded by toFaceVerify.
     */
    private var roomId = 0
    private var roomMaxUserNum = 0
    private var userId: String? = null
    private var userDocSliding = false
    private var sdkAppId = 0
    private var userSign: String? = null
    /**
     * Chosen by the last record path taken. True after getVerifySessionSucc and false after
     * createRoomSucc; after SMS success it picks toRecord over toMeeting.
     */
    private var localRecord = true
    var from: String = "default"
    private var scanDateTime: String? = null
    /**
     * The Applicant or Insured whose photo is being taken. It is kept in a field because the
     * result arrives later, in onActivityResult.
     */
    private var payload: Parcelable? = null
    private var appntName: String = ""
    private var appntGender = 0
    private var appntInsuredVerifyQrcode: QRCode? = null
    lateinit var recordType: String
    private var warningDialog: WarningDialog? = null
    /**
     * Folder for this screen's photos. It is unique per launch (timestamped) and handed to the
     * next screens.
     */
    private lateinit var dirPath: String
    private lateinit var adapter: PolicyDetailAdapter
    /**
     * Header row for the applicant. Its uri is the applicant's photo, and showStartRecord requires
     * it to be non-null.
     */
    private lateinit var headerItem: PolicyDetailAdapter.HeaderItem
    /**
     * Product types found to block merging by the last handleMergeRecordList call. It is cleared
     * at the start of each call.
     */
    private var disAllowList: HashSet<String>? = null
    lateinit var configCodes: String
    /**
     * Policy waiting to be removed. removeItem sets it and getConfigSucc consumes it, so only one
     * removal can be pending at a time.
     */
    private lateinit var removedItem: PolicyDetailItem
    /**
     * Rebuilt on each remove request, so its listeners always capture the item that was tapped.
     */
    private lateinit var removeDialog: WarningDialog


    companion object {
        /**
         * Request codes that let onActivityResult tell a camera capture apart from a gallery pick.
         */
        const val TAKE_PICTURE_REQUEST = 0x100
        const val SYSTEM_PICTURE_REQUEST = 0x101
    }

    /**
     * Reads the extras before initWidget, because initWidget reads applicantList and
     * applicantItem.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_policy_detail_activity_tpsl)
        // This extra and "applicant_list" must be present: the lateinit fields are used without
        // null checks.
        applicantItem = intent.getParcelableExtra("applicant")
        applicantList = intent.getParcelableArrayListExtra("applicant_list")
        from = intent.getStringExtra("from") ?: "default"
        scanDateTime = intent.getStringExtra("scan_date_time")
        appntName = intent.getStringExtra("applicant_name") ?: ""
        appntGender = intent.getIntExtra("applicant_gender", 0)
        recordType = intent.getStringExtra("record_type")
        // Adds the current millis to the app's external files directory, so each launch writes its
        // photos into a fresh folder.
        dirPath = getExternalFilesDir("").toString() + "/" + System.currentTimeMillis()
        configCodes = ConfigUtils.generateConfigCodes("RTC", "DOCSHOW", "WATERMARK", "FORCEREAD")
        initWidget()
        // Loads only the passed-in policy first. The answer arrives in loadMainPolicyDetailSucc or
        // loadMainPolicyDetailFail, and the last argument is true only when from is "trial".
        presenter.loadMainPolicyDetail(
            arrayListOf(applicantItem.busiNum),
            recordType,
            configCodes,
            from == "trial"
        )
    }

    override fun createPresenter(): IPolicyDetailPresenter {
        return PolicyDetailPresenter(this)
    }

    private fun initWidget() {
        initToolbar()
        initRv()
        // Clicks on the add-policy view are handled by PolicyDetailActivityInitWidgetListener.
        findViewById<AddPolicyView>(R.id.add_policy_tpsl).setOnClickListener(PolicyDetailActivityInitWidgetListener(this))
        // Adding is possible only when candidates exist and the applicant item is not a
        // customer-service item.
        setClickState(
            findViewById(R.id.add_policy_tpsl),
            applicantList.isNotEmpty() && !applicantItem.isCustomerService()
        )
        // 本地录制
        findViewById<TextView>(R.id.tv_start_record_tpsl).setOnClickListener { onLocalRecord() }
        // Local recording starts disabled. updateUIWhenIDPicChange and the load callbacks enable
        // it once every photo is present.
        setClickState(findViewById(R.id.tv_start_record_tpsl), false)
        findViewById<TextView>(R.id.tv_remote_record_tpsl).setOnClickListener { onRemoteRecord() }
    }

    private fun initToolbar() {
        findViewById<ImageView>(R.id.iv_back_tpsl).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.iv_center_tpsl).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.iv_right_tpsl).setVisibility(View.GONE)
        findViewById<TextView>(R.id.tv_title_tpsl).setVisibility(View.VISIBLE)
        findViewById<TextView>(R.id.tv_title_tpsl).setText("待录")
    }

    /**
     * Builds the list adapter and wires the row callbacks to the photo and remove flows.
     */
    private fun initRv() {
        adapter = PolicyDetailAdapter(this).also {
            findViewById<RecyclerView>(R.id.rv_tpsl).adapter = it
            findViewById<RecyclerView>(R.id.rv_tpsl).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rv_tpsl).addItemDecoration(PolicyDetailItemDecoration(it, this))
        }
        adapter.setOnTakePhotoListener{
            // Rows hand over either an Applicant or an Insured. Any other type makes the second
            // cast throw.
            payload = it as? Applicant ?: it as Insured
            onTakePicture()
        }
        adapter.setOnRemovePolicyListener { item ->
            showRemoveDialog(item)
        }
        // The header shows the applicant from applicantItem, not an applicant from the loaded
        // details.
        val item = applicantItem.applicant
        headerItem = PolicyDetailAdapter.HeaderItem(item)
        adapter.setHeaderItem(headerItem)
    }

    /**
     * Checks the photo files on disk, then asks the presenter for a verify session for all
     * busiNums. The flow continues in getVerifySessionSucc or getVerifySessionFail.
     */
    private fun onLocalRecord() {
        if (!checkAllIDPicExist()) return
        val busiNum = ArrayList<String>()
        // With a null policyList no busiNum is added, so the request carries an empty list string.
        policyList?.forEach { busiNum.add(it.content.busiNum) }
        presenter.getVerifySession(
            LocalVerifySessionRequest(
                StringUtils.policyNum2Str(busiNum),
                Configs.deviceId
            )
        )
    }

    /**
     * Needs a loaded list and every photo on disk. The loading shown here is hidden in
     * createRoomSucc or createRoomFail.
     */
    private fun onRemoteRecord() {
        if (policyList == null) return
        if (!checkAllIDPicExist()) return
        showLoading("进入中...")
        val busiNum = ArrayList<String>()
        policyList?.forEach { busiNum.add(it.content.busiNum) }
        presenter.createRoom(
            CreateRoomRequest(
                Configs.agentInfo.agentCode,
                Configs.agentInfo.agentType,
                StringUtils.policyNum2Str(busiNum),
                recordType
            )
        )
    }

    /**
     * The chooser is built once and reused. Its listeners read payload when clicked, so a later
     * row tap still sends the right person's path.
     */
    private fun onTakePicture() {
        if (pictureSelectDialog == null) {
            pictureSelectDialog =
                PictureSelectDialog.Builder()
                    .setContext(this)
                    .setOnTakePicListener {
                        startActivityForResult(Intent(this@PolicyDetailActivity,
                            IDPhotographyActivity::class.java).apply {
                            putExtra("is_applicant", payload is Applicant)
                            // Passes the target path for this person, so a camera capture lands
                            // exactly where checkAllIDPicExist will look.
                            putExtra("file_path", getIDPicPath(payload))
                        }, TAKE_PICTURE_REQUEST)
                        pictureSelectDialog!!.dismiss()
                    }
                    .setOnSystemPicListener {
                        // Opens the gallery picker for images. The chosen picture is copied to the
                        // same path in copyFromAlbum.
                        val picIntent = Intent(Intent.ACTION_PICK)
                        picIntent.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*"
                        )
                        startActivityForResult(picIntent, SYSTEM_PICTURE_REQUEST)
                        pictureSelectDialog!!.dismiss()
                    }
                    .build()
        }
        pictureSelectDialog?.setCanceledOnTouchOutside(true)
        pictureSelectDialog?.show()
    }

    /**
     * Asks for confirmation before removing a policy. Confirming only starts removeItem; the list
     * changes later, in getConfigSucc.
     */
    private fun showRemoveDialog(item: PolicyDetailItem){
        removeDialog = WarningDialog.Builder()
            .setContext(this)
            .setWarningText("移除后不能一同录制视频")
            .setQuestionText("是否移除?")
            .setIsConfirmSelected(false)
            .setOnConfirmListener {
                removeItem(item)
                removeDialog.dismiss()
            }
            .setOnCancelListener { removeDialog.dismiss() }
            .build()
        removeDialog.show()
        removeDialog.setCanceledOnTouchOutside(true)
    }

    /**
     * Leaves policyList unchanged and asks the presenter for config for the list without the item.
     * If that request fails, the item stays in place.
     */
    private fun removeItem(item: PolicyDetailItem) {
        removedItem = item
        // Shallow copy, so removing from it leaves policyList and its items untouched.
        val list = policyList!!.clone() as ArrayList<PolicyDetailItem>
        list.remove(item)
        presenter.getConfig(list, recordType, configCodes, from == "trial")
    }

    /**
     * Deletes the photo files used only by the removed item. policyList still contains the item
     * when this runs, which is why the item is filtered out below.
     */
    private fun deletePic(item: PolicyDetailItem){
        item.map?.forEach { uri ->
            if (uri.value == null){
                return@forEach
            }
            // 之前是否有分配这张图片和这个位置
            var find = false
            policyList?.filter { it != item }?.forEach {
                it.map?.forEach { map ->
                    if (map.key == uri.key && map.value != null){
                        find = true
                    }
                }
            }
            // Also keeps the file when this insured shares the header applicant's certiCode and
            // the header has a photo, because both use the same path.
            if (!find && !(headerItem.uri != null && uri.key.certiCode == headerItem.applicant.certiCode)){
                var file: File? = null
                try {
                    // A missing path throws inside the try and is only printed, so removal carries
                    // on.
                    file = File(uri.value?.path!!)
                    file.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reorders the candidates with PolicyDetailActivityDateComparator. Lists of zero or one item
     * are left as they are.
     */
    private fun sortApplicantList() {
        if (applicantList.size > 1) {
            applicantList.sortWith(PolicyDetailActivityDateComparator())
        }
    }

    /**
     * Builds the agent check dialog for the given checkType. FACE offers only face, SMS offers
     * only SMS, and BOTH offers face plus SMS only when the agent has a cellphone.
     */
    private fun showAgentVerifyDialog(checkType: Int, phone: String?) {
        when (checkType) {
            AgentVerifyType.FACE -> {
                agentVerifyDialog = AgentIdentityVerifyDialog.Builder()
                    .setContext(this)
                    .setAgentName(verifyAgent?.name)
                    .smsVerifyAvailable(false)
                    .setOnFaceVerifyListener {
                        // Clearing the field before moving on means the next call builds a fresh
                        // dialog.
                        agentVerifyDialog = null
                        toFaceVerify(false)
                    }
                    .build()
            }
            AgentVerifyType.SMS -> {
                agentVerifyDialog = AgentIdentityVerifyDialog.Builder()
                    .setContext(this)
                    .setAgentName(verifyAgent?.name)
                    .faceVerifyAvailable(false)
                    .setOnSmsVerifyListener {
                        agentVerifyDialog = null
                        // With no phone, a tip dialog is shown instead of sending a code.
                        if (TextUtils.isEmpty(phone)) showAgentSMSVerifyTipDialog()
                        else sendSMS()
                    }
                    .build()
            }
            AgentVerifyType.BOTH -> {
                agentVerifyDialog = AgentIdentityVerifyDialog.Builder()
                    .setContext(this)
                    .setAgentName(verifyAgent?.name)
                    .smsVerifyAvailable(verifyAgent?.cellphone != null)
                    .setOnFaceVerifyListener {
                        agentVerifyDialog = null
                        // Tells the face screen whether SMS could be used as a fallback.
                        toFaceVerify(verifyAgent?.cellphone != null)
                    }
                    .setOnSmsVerifyListener {
                        agentVerifyDialog = null
                        if (TextUtils.isEmpty(phone)) showAgentSMSVerifyTipDialog()
                        else sendSMS()
                    }
                    .build()
            }
        }
        agentVerifyDialog?.setCanceledOnTouchOutside(false)
        agentVerifyDialog?.show()
    }

    /**
     * Shown when the agent has no phone number on record. Its confirm clears the field, so the
     * next time a new one is built.
     */
    private fun showAgentSMSVerifyTipDialog() {
        if (smsVerifyTipDialog == null) {
            smsVerifyTipDialog = BaseSelectDialog.Builder()
                .setContext(this)
                .setMessage("未在系统预留手机号，请补充手机号")
                .setConfirmText("知道了")
                .showCancel(false)
                .setOnConfirmListener {
                    smsVerifyTipDialog?.dismiss()
                    smsVerifyTipDialog = null
                }
                .build()
        }
        smsVerifyTipDialog?.setCanceledOnTouchOutside(false)
        smsVerifyTipDialog?.show()
    }

    /**
     * Local copies let the mutable fields be smart-cast after the null check. isResend is passed
     * on to the presenter unchanged.
     */
    private fun sendSMS(isResend: Boolean = false) {
        val sessionId = sessionId
        val verifyAgent = verifyAgent
        if (sessionId == null || verifyAgent == null) {
            showMessage("参数为空")
            return
        }
        // The request number is the current millis as text, so two sends in different milliseconds
        // differ.
        val requestNumber = System.currentTimeMillis().toString()
        presenter.sendSMS(
            sessionId,
            SendSMSRequest(requestNumber, verifyAgent),
            isResend
        )
    }

    /**
     * Results other than RESULT_OK are ignored. With OK but no Uri, null is passed on, which marks
     * that person as having no photo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TAKE_PICTURE_REQUEST && resultCode == RESULT_OK){
            val uri = data?.getParcelableExtra<Uri?>("id_picture_path")
            updateUIWhenIDPicChange(uri, payload)
        }
        if (requestCode == SYSTEM_PICTURE_REQUEST && resultCode == RESULT_OK){
            val imgUrl = data?.data
            // Copies the picked image into this screen's folder, so the camera and gallery paths
            // end with the same file layout.
            val uri = copyFromAlbum(payload, imgUrl)
            updateUIWhenIDPicChange(uri, payload)
        }
    }

    /**
     * Returns a file Uri of the copy at getIDPicPath(payload), or null if any input is null, the
     * source path can't be resolved, or any step throws.
     */
    private fun copyFromAlbum(payload: Any?, imgUrl: Uri?): Uri? {
        if (payload == null || imgUrl == null){
            return null
        }

        var fileOutputStream: FileOutputStream? = null
        var fileInputStream: FileInputStream? = null
        try {
            val filePath = getIDPicPath(payload)
            val file = File(filePath)
            // Creates the timestamped folder on the first photo, because nothing else creates
            // dirPath.
            file.parentFile?.run {
                if (!exists()){
                    mkdirs()
                }
            }
            // Removes an older photo of the same person first, so a retake replaces it.
            if (file.exists()){
                file.delete()
            }

            val tmpPath = UriUtils.uri2FilePath(this, imgUrl) ?: return null
            fileOutputStream = FileOutputStream(filePath)
            fileInputStream = FileInputStream(tmpPath)
            // Copies in 2048-byte chunks until read returns -1 at end of stream.
            val buf = ByteArray(2048)
            var len = fileInputStream.read(buf, 0, 2048)
            while (len >= 0) {
                fileOutputStream.write(buf, 0, len)
                len = fileInputStream.read(buf, 0, 2048)
            }
            val fileUri = Uri.fromFile(file)
            return fileUri
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Both streams are closed here whether the copy succeeded or threw.
            try{
                fileOutputStream?.close()
                fileInputStream?.close()
            } catch (e: Exception){
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Gives each policy that has no map yet an entry per distinct insured, with a null value
     * meaning "no photo yet". Existing maps are kept, so photos survive reloads.
     */
    private fun setUriMap(){
        policyList?.forEach {
            val list = mutableSetOf<Insured>()
            if (it.isCustomerService()){
                // For customer-service policies, only insureds of products where isNewRiskY is
                // true need photos.
                it.content.products.filter{ it.isNewRiskY() }.forEach{
                    it.insureds?.run { if (isNotEmpty()){
                        for (insured in this){
                            list.add(insured)
                        }
                    } }
                }
            } else {
                it.content.products.forEach{
                    it.insureds?.run { if (isNotEmpty()){
                        for (insured in this){
                            list.add(insured)
                        }
                    } }
                }
            }
            // A policy that already has a map is skipped, even if its products changed.
            if (it.map == null){
                it.map = java.util.HashMap()
                list.forEach{ insured -> it.map?.set(insured, null) }
            }
        }
    }

    // 首保或所有投被保人正面有一个没拍照则不能开战录制
    private fun showStartRecord(): Boolean{
        // True only when the header photo is set and no map holds a null Uri. A null or empty
        // policyList counts as complete.
        var allPicExist = true
        policyList?.forEach{
            it.map?.values?.forEach { uri ->
                if (uri == null) allPicExist = false
            }
        }
        return headerItem.uri != null && allPicExist
    }

    /**
     * Leaves at once when no photo was taken. Otherwise it asks first, and on confirm deletes
     * dirPath with all its photos.
     */
    private fun showWarningDialog(){
        var picCount = 0
        policyList?.forEach{
            // Counts non-null Uris across all maps; for example, two policies with one photo each
            // give 2.
            val picCountOfPolicy = it.map?.values?.count { it != null } ?: 0
            picCount += picCountOfPolicy
        }
        if (headerItem.uri == null && picCount == 0){
            super.onBackPressed()
        } else {
            if (warningDialog == null){
                warningDialog = WarningDialog.Builder()
                    .setContext(this)
                    .setWarningText("退出将不保存已添加内容")
                    .setQuestionText("是否退出?")
                    .setIsConfirmSelected(true)
                    .setOnConfirmListener {
                        if (File(dirPath).exists() && !FileUtils.delete(dirPath)){
                            showMessage("删除文件夹失败")
                        }
                        warningDialog?.dismiss()
                        // Calls the framework back handling directly, because this class's
                        // onBackPressed would only reopen the dialog.
                        super.onBackPressed()
                    }
                    .setOnCancelListener { warningDialog?.dismiss() }
                    .build()
            }
            warningDialog?.show()
            warningDialog?.setCanceledOnTouchOutside(true)
        }
    }

    /**
     * Stores the new Uri for the person and refreshes the record buttons. A null uri clears that
     * person's photo.
     */
    private fun updateUIWhenIDPicChange(uri: Uri?, payload: Parcelable?){
        if (payload is Applicant){
            // The applicant's photo is also set on every map entry with the same certiCode, since
            // that person is also an insured.
            headerItem.uri = uri
            policyList?.forEach { p ->
                p.map?.forEach{entry ->
                    if (headerItem.applicant.certiCode == entry.key.certiCode){
                        p.map?.set(entry.key, uri)
                    }
                }
            }
            adapter.setHeaderItem(headerItem)
        } else {
            val insured = payload as Insured
            // An insured with the applicant's certiCode also updates the header photo, because
            // both share one file.
            if (insured.certiCode == headerItem.applicant.certiCode){
                headerItem.uri = uri
            }
            policyList?.forEach { p ->
                if (p.map != null && p.map!!.containsKey(insured)){
                    p.map?.set(insured, uri)
                }
            }
            adapter.setPolicyList(policyList)
        }

        val showStartRecord = showStartRecord()
        setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), showStartRecord)
        // Remote recording also needs exactly one policy. For example, two policies with every
        // photo enable only the local button.
        setClickState(findViewById<TextView>(R.id.tv_remote_record_tpsl),
            policyList != null && policyList!!.size == 1 && showStartRecord)
    }

    // 所有投被保人的证件照已经都上传了
    private fun checkAllIDPicExist(): Boolean{
        // Checks the files on disk rather than the stored Uris. It reports the first missing
        // person (applicant first) and returns false.
        val path = getIDPicPath(applicantItem.applicant)
        if (!FileUtils.fileExist(path)){
            showMessage("请从新拍摄上传投保人 ${applicantItem.applicant.name} 的证件照片")
            return false
        }
        policyList?.forEach{ p ->
            if (p.map != null){
                for (entry in p.map!!){
                    val key = entry.key
                    val path = getIDPicPath(key)
                    if (!FileUtils.fileExist(path)){
                        showMessage("请从新拍摄上传被保人 ${key.name} 的证件照片")
                        return false
                    }
                }
            }
        }
        return true
    }

    // 证件照片path的code
    private fun getIDPicPath(payload: Any?): String{
        // The file name is the certiCode passed through StringUtils.decode2MD5, so the same
        // certiCode always maps to the same file. A payload that is neither Applicant nor Insured
        // fails the cast.
        val idCode = if (payload is Applicant){
            StringUtils.decode2MD5(payload.certiCode)
        } else {
            StringUtils.decode2MD5((payload as Insured).certiCode)
        }
        return "$dirPath/${idCode}.jpg"
    }

    /**
     * Finds the product types that block merged recording. When needHandle is true, it also
     * appends items without blocked types to policyList and moves their entries from applicantList
     * into selectedList.
     */
    private fun handleMergeRecordList(list: ArrayList<PolicyDetailItem>, selectedList: ArrayList<PolicyListItem>? = null, needHandle: Boolean = false) {
        if (disAllowList == null) disAllowList = hashSetOf()
        else disAllowList?.clear()
        list.forEach {
            var isRemove = true
            it.content.products.forEach { product ->
                if (mergeRecordProductLists?.contains(product.type) == allProducts) {
                    disAllowList?.add(product.type)
                    isRemove = false
                }
            }
            // Items with any blocked product are dropped without being added. The caller only
            // reports the blocked type names.
            if (needHandle && isRemove) {
                policyList?.add(it)
                selectedList?.filter { select -> select.busiNum == it.content.busiNum }?.forEach {
                    this@PolicyDetailActivity.selectedList.add(it)
                    applicantList.remove(it)
                }
            }
        }
    }

    /**
     * Shows the remote-record button only when the RTC config's on flag is set.
     */
    private fun rtcIconAdapt() {
        findViewById<TextView>(R.id.tv_remote_record_tpsl).showVisibility(Gson().fromJson(rtcConfig,
            RtcConfig::class.java).on)
    }

    /*------------------------------------IPolicyDetailView-----------------------------------------*/
    override fun getConfigSucc(response: ConfigResponse) {
        // 删除文件, 判断一下再删
        deletePic(removedItem)
        // The item is removed only now, after deletePic has looked at the other policies.
        policyList?.remove(removedItem)
        adapter.setPolicyList(policyList)
        // A removal always frees a candidate, so adding is enabled again.
        setClickState(findViewById(R.id.add_policy_tpsl), true)
        
        // 添加到添加保单列表, 此处要注意的是List<PolicyListItem>和List<PolicyDetailItem>的busiNum属性的位置不一样, 一个是一级属性, 一个是在content里
        selectedList.find { it.busiNum == removedItem.content.busiNum }.let { item ->
            if (item != null) {
                // The item goes back among the candidates, unselected and in sorted order, and the
                // dialog gets the updated list.
                applicantList.add(item)
                selectedList.remove(item)
                item.isSelected = false
                sortApplicantList()
                dialog?.setPolicyList(applicantList)
            }
        }

        // 处理开始录制按钮是否可用
        if (showStartRecord()){
            // Removal only drops maps and can't add missing photos, so this step only enables the
            // button.
            setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), true)
        }

        // If RTC config is missing, the failure is shown and the remaining config values keep
        // their old values.
        rtcConfig = ConfigUtils.parseConfigValue("RTC", response.dataItems)
        if (rtcConfig == null) {
            getConfigFail("get rtcConfig fail")
            return
        }
        rtcIconAdapt()
        // Re-evaluated because the policy count just dropped; going from two policies to one can
        // enable remote recording.
        setClickState(findViewById(R.id.tv_remote_record_tpsl),
            policyList != null && policyList!!.size == 1 && showStartRecord())
        docShowConfig = ConfigUtils.parseConfigValue("DOCSHOW", response.dataItems)
        speechShowConfig = ConfigUtils.parseConfigValue("VoiceBroadcast", response.dataItems)
        watermarkConfig = ConfigUtils.parseConfigValue("WATERMARK", response.dataItems)
        forceReadConfig = ConfigUtils.parseConfigValue("FORCEREAD", response.dataItems)
    }

    override fun getConfigFail(message: String) {
        showMessage(message)
    }

    override fun loadPolicyDetailSucc(
        list: ArrayList<PolicyDetailItem>,
        selectedList: ArrayList<PolicyListItem>,
        response: ConfigResponse
    ) {
        // Merges the loaded items, skipping any with blocked products.
        handleMergeRecordList(list, selectedList, true)
        if (disAllowList?.isNotEmpty() == true){
            showMessage("${disAllowList.toString()} 产品暂不支持合并录制")
        }
        // Adding is disabled once no candidates remain.
        if (applicantList.size == 0) {
            setClickState(findViewById(R.id.add_policy_tpsl), false)
        } else {
            setClickState(findViewById(R.id.add_policy_tpsl), true)
            dialog?.setPolicyList(applicantList)
        }

        // Must run before setPolicyList so the new policies show their insureds without photos.
        setUriMap()
        adapter.setPolicyList(policyList)
        // New insureds start without photos, so this usually turns local recording off until they
        // are photographed.
        setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), showStartRecord())
        Configs.instance.saveAgent(policyList)
        Configs.instance.saveViceAgent(policyList)

        rtcConfig = ConfigUtils.parseConfigValue("RTC", response.dataItems)
        if (rtcConfig == null) {
            loadPolicyDetailFail("get rtcConfig fail")
            return
        }
        rtcIconAdapt()
        setClickState(findViewById(R.id.tv_remote_record_tpsl),
            policyList != null && policyList!!.size == 1 && showStartRecord())
        docShowConfig = ConfigUtils.parseConfigValue("DOCSHOW", response.dataItems)
        speechShowConfig = ConfigUtils.parseConfigValue("VoiceBroadcast", response.dataItems)
        watermarkConfig = ConfigUtils.parseConfigValue("WATERMARK", response.dataItems)
        forceReadConfig = ConfigUtils.parseConfigValue("FORCEREAD", response.dataItems)
    }

    override fun loadPolicyDetailFail(message: String) {
        showMessage(message)
    }

    /**
     * Handles the first load from onCreate. multiInOneParams must already be set in Configs,
     * because it is dereferenced with !!.
     */
    override fun loadMainPolicyDetailSucc(list: ArrayList<PolicyDetailItem>, response: ConfigResponse) {
        policyList = list
        allProducts = Configs.multiInOneParams!!.allProducts
        mergeRecordProductLists =
            Configs.multiInOneParams!!.exceptProducts
        mergeRecord = Configs.multiInOneParams!!.on
        // The add-policy view appears only when merged recording is switched on.
        findViewById<AddPolicyView>(R.id.add_policy_tpsl).showVisibility(mergeRecord)
        if (mergeRecord) {
            // With needHandle false this only fills disAllowList. If the main policy has a blocked
            // product, adding is disabled.
            handleMergeRecordList(list)
            if (disAllowList?.isNotEmpty() == true){
                setClickState(findViewById<AddPolicyView>(R.id.add_policy_tpsl), false)
            }
        }
        setUriMap()
        adapter.setPolicyList(policyList)
        // No photos exist yet on first load, so both record buttons start disabled.
        setClickState(findViewById<TextView>(R.id.tv_start_record_tpsl), false)
        Configs.instance.saveAgent(policyList)
        Configs.instance.saveViceAgent(policyList)

        rtcConfig = ConfigUtils.parseConfigValue("RTC", response.dataItems)
        if (rtcConfig == null) {
            loadMainPolicyDetailFail("get rtcConfig fail")
            return
        }
        rtcIconAdapt()
        setClickState(findViewById<TextView>(R.id.tv_remote_record_tpsl), false)
        docShowConfig = ConfigUtils.parseConfigValue("DOCSHOW", response.dataItems)
        speechShowConfig = ConfigUtils.parseConfigValue("VoiceBroadcast", response.dataItems)
        watermarkConfig = ConfigUtils.parseConfigValue("WATERMARK", response.dataItems)
        forceReadConfig = ConfigUtils.parseConfigValue("FORCEREAD", response.dataItems)
    }

    override fun loadMainPolicyDetailFail(message: String) {
        showMessage(message)
    }

    /**
     * Stores the room details for toMeeting and marks the flow as remote.
     */
    override fun createRoomSucc(response: CreateRoomResponse) {
        hideLoading()
        roomId = response.roomId
        userId = response.userId
        roomMaxUserNum = response.maxUserNum
        userDocSliding = response.userDocSliding
        sdkAppId = response.sdkAppId
        userSign = response.userSign
        localRecord = false

        // NO_CHECK goes straight to the meeting; any other type asks the agent to verify first.
        if (response.checkType == AgentVerifyType.NO_CHECK) {
            toMeeting()
        } else {
            sessionId = response.identityCheckSession
            verifyAgent = response.agentInfo
            showAgentVerifyDialog(response.checkType, verifyAgent?.cellphone)
        }
    }

    override fun createRoomFail(message: String) {
        hideLoading()
        showMessage("会议进入失败: $message")
    }

    /**
     * Opens the code entry dialog after a code was sent. It is built once, so a resend that
     * succeeds reaches this again and shows the same dialog.
     */
    override fun sendSMSSucc() {
        if (smsVerifyDialog == null) {
            smsVerifyDialog = SmsVerifyDialog.Builder()
                .setContext(this@PolicyDetailActivity)
                .setPhoneNum(verifyAgent?.cellphone)
                .setOnResendSmsListener { sendSMS(true) }
                .setOnVerifySuccListener {
                    // Continues whichever flow requested the check, as recorded in localRecord.
                    if (localRecord) toRecord()
                    else toMeeting()
                }
                .setOnVerifyListener { code ->
                    val sessionId = sessionId
                    val verifyAgent = verifyAgent
                    if (sessionId == null || verifyAgent == null) {
                        showMessage("参数为空")
                        return@setOnVerifyListener
                    }
                    // Location may be null, in which case latitude and longitude are sent as null.
                    val location = LocationUtils.getLocation(applicationContext)
                    val requestNumber = "${System.currentTimeMillis()}"
                    presenter.verifySMS(
                        sessionId,
                        VerifySMSRequest(
                            code,
                            requestNumber,
                            verifyAgent,
                            location?.latitude,
                            location?.longitude
                        )
                    )
                }
                .build()
        }
        smsVerifyDialog?.let { dialog ->
            dialog.setCanceledOnTouchOutside(false)

            // On show, the dialog's content is resized to four fifths of the screen height (2400
            // px gives 1920 px), and the host window is set to resize for the keyboard.
            dialog.setOnShowListener(DialogInterface.OnShowListener {
                SmsVerifyShowListener(dialog).onShow(it)
                val contentView = dialog.window?.decorView?.rootView as? FrameLayout
                contentView?.getChildAt(0)?.let {
                    val layoutParams = it.layoutParams
                    layoutParams.height =
                        contentView.context.resources.displayMetrics.heightPixels * 4 / 5
                    it.layoutParams = layoutParams
                    (contentView.context as? FragmentActivity)?.window?.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
            })
            // Restores full height on dismiss, undoing the resize made on show.
            dialog.setOnDismissListener {
                SmsVerifyDismissListener(dialog).onDismiss(it)
                (dialog.window?.decorView?.rootView as? FrameLayout)?.getChildAt(0)?.let {
                    val layoutParams = it.layoutParams
                    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
                    it.layoutParams = layoutParams
                }
            }
            dialog.show()
        }
    }

    override fun sendSMSFail(message: String) {
        showMessage(message)
    }

    override fun verifySMSSucc(response: VerifySMSResponse) {
        // Lets the dialog finish, which reaches its success listener and then toRecord or
        // toMeeting.
        smsVerifyDialog?.onVerifySuccess()
    }

    override fun verifySMSFail(message: String) {
        smsVerifyDialog?.onVerifyFail()
    }

    /**
     * Stores the local session and QR data, then records directly if the agent is already verified
     * or needs no check.
     */
    override fun getVerifySessionSucc(response: LocalVerifyResponse) {
        appntInsuredVerifyQrcode = response.appntInsuredCheckQrcodeInfo
        sessionId = response.identityCheckSession
        localRecord = true

        if (response.agentVerifySucc()) {
            toRecord()
        } else {
            // When the agent is not yet verified, agentCheckInfo must be present.
            val agentCheckInfo = response.agentCheckInfo!!
            if (agentCheckInfo.checkType == AgentVerifyType.NO_CHECK) {
                toRecord()
            } else {
                verifyAgent = agentCheckInfo.checkPerson
                showAgentVerifyDialog(agentCheckInfo.checkType, verifyAgent?.cellphone)
            }
        }
    }

    override fun getVerifySessionFail(message: String) {
        showMessage(message)
    }


    /*-----------------------------------交互-------------------------------------------------*/

    private fun toRecord() {
        // The applicant's certiCode goes first with role 2. Each insured's follows with role 3,
        // deduplicated through the HashSet by RoleEntity equality.
        val busiNums = arrayListOf<String>()
        val idNums = ArrayList<RoleEntity>()
        idNums.add(RoleEntity(2, applicantItem.applicant.certiCode))
        val set = HashSet<RoleEntity>()
        policyList?.forEach {
            busiNums.add(it.content.busiNum)
            it.map?.keys?.forEach{set.add(RoleEntity(3, it.certiCode))}
        }
        idNums.addAll(set)
        // The birthday comes from the first policy's applicant, or null when no policy is loaded.
        val birthday = policyList?.run { if (isNotEmpty()) this[0].content?.applicant?.birthday
        else null } ?: null
        val intent = Intent(this, RecordActivity::class.java)
        intent.putStringArrayListExtra("policy_num_list", busiNums)
        intent.putExtra("dir_path", dirPath)
        intent.putExtra("from", from)
        intent.putParcelableArrayListExtra("id_num", idNums)
        intent.putExtra("scan_date_time", scanDateTime)
        intent.putExtra("page_from", "detail")
        intent.putExtra("applicant_name", appntName)
        intent.putExtra("applicant_gender", appntGender)
        intent.putExtra("record_type", recordType)
        intent.putExtra("docShow_config", docShowConfig)
        intent.putExtra("speechShow_config", speechShowConfig)
        intent.putExtra("watermark_config", watermarkConfig)
        intent.putExtra("force_read_config", forceReadConfig)
        intent.putExtra("appnt_insured_verify", appntInsuredVerifyQrcode)
        intent.putExtra("session_id", sessionId)
        intent.putExtra("applicant_birthday", birthday)
        startActivity(intent)
    }

    /**
     * Logs into the meeting service with the room credentials. Code 0 opens MeetingActivity; any
     * other code is shown as a room failure.
     */
    private fun toMeeting() {
        TRTCMeeting.sharedInstance(this).login(
            sdkAppId,
            userId,
            userSign,
            { code, msg ->
                if (code == 0) {
                    hideLoading()
                    val busiNums = ArrayList<String>()
                    val idNums = ArrayList<RoleEntity>()
                    // Same role list and busiNums as in toRecord.
                    idNums.add(RoleEntity(2, applicantItem.applicant.certiCode))
                    val set = HashSet<RoleEntity>()
                    policyList?.forEach {
                        busiNums.add(it.content.busiNum)
                        it.map?.keys?.forEach{set.add(RoleEntity(3, it.certiCode))}
                    }
                    idNums.addAll(set)
                    val birthday = policyList?.run { if (isNotEmpty()) this[0].content?.applicant?.birthday
                    else null } ?: null
                    val intent = Intent(this, MeetingActivity::class.java)
                    intent.putStringArrayListExtra("policy_num_list", busiNums)
                    intent.putExtra("dir_path", dirPath)
                    intent.putExtra("from", from)
                    intent.putParcelableArrayListExtra("id_num", idNums)
                    intent.putExtra("scan_date_time", scanDateTime)
                    intent.putExtra("applicant_name", appntName)
                    intent.putExtra("applicant_gender", appntGender)
                    intent.putExtra("record_type", recordType)
                    intent.putExtra("roomId", roomId)
                    intent.putExtra("room_max_user_num", roomMaxUserNum)
                    intent.putExtra("userId", userId)
                    intent.putExtra("customer_slide", userDocSliding)
                    intent.putExtra("docShow_config", docShowConfig)
                    intent.putExtra("speechShow_config", speechShowConfig)
                    intent.putExtra("watermark_config", watermarkConfig)
                    intent.putExtra("force_read_config", forceReadConfig)
                    intent.putExtra("applicant_birthday", birthday)
                    startActivity(intent)
                } else {
                    createRoomFail(msg)
                }
            }
        )
    }

    /**
     * Opens face verification with the union of the extras used by toRecord and toMeeting, plus
     * localRecord, the agent data and whether SMS is available.
     */
    private fun toFaceVerify(smsAvailable: Boolean) {
        val busiNums = arrayListOf<String>()
        val idNums = ArrayList<RoleEntity>()
        idNums.add(RoleEntity(2, applicantItem.applicant.certiCode))
        val set = HashSet<RoleEntity>()
        policyList?.forEach {
            busiNums.add(it.content.busiNum)
            it.map?.keys?.forEach{set.add(RoleEntity(3, it.certiCode))}
        }
        idNums.addAll(set)
        val intent = Intent(this, FaceVerifyActivity::class.java)
        intent.putStringArrayListExtra("policy_num_list", busiNums)
        intent.putExtra("dir_path", dirPath)
        intent.putExtra("from", from)
        intent.putParcelableArrayListExtra("id_num", idNums)
        intent.putExtra("page_from", "detail")
        intent.putExtra("scan_date_time", scanDateTime)
        intent.putExtra("applicant_name", appntName)
        intent.putExtra("applicant_gender", appntGender)
        intent.putExtra("record_type", recordType)
        intent.putExtra("roomId", roomId)
        intent.putExtra("room_max_user_num", roomMaxUserNum)
        intent.putExtra("userId", userId)
        intent.putExtra("customer_slide", userDocSliding)
        intent.putExtra("docShow_config", docShowConfig)
        intent.putExtra("speechShow_config", speechShowConfig)
        intent.putExtra("watermark_config", watermarkConfig)
        intent.putExtra("force_read_config", forceReadConfig)
        intent.putExtra("session_id", sessionId)
        intent.putExtra("verify_agent", verifyAgent)
        intent.putExtra("sms_available", smsAvailable)
        intent.putExtra("local_record", localRecord)
        intent.putExtra("sdk_appid", sdkAppId)
        intent.putExtra("user_sign", userSign)
        intent.putExtra("appnt_insured_verify", appntInsuredVerifyQrcode)
        intent.putExtra("agent_name", verifyAgent?.name)
        intent.putExtra("agent_phone", verifyAgent?.cellphone)
        intent.putExtra("applicant_birthday", policyList?.firstOrNull()?.content?.applicant?.birthday)
        startActivity(intent)
    }

    /**
     * Refreshes the list when returning from another screen.
     */
    override fun onRestart() {
        super.onRestart()
        adapter.notifyDataSetChanged()
    }

    /**
     * Every back action, including the toolbar arrow, goes through the exit check in
     * showWarningDialog.
     */
    override fun onBackPressed() {
        showWarningDialog()
    }
}
