/*
 * Lets an agent replace either the ID card front and back photos or the zy certificate (as an
 * image or a PDF), and submit them with a validity period. onCreate reads the mode and agent
 * fields from the intent. Photos come from the camera screen, the gallery, a PDF picker or a
 * background download of the records the presenter returns. Every source ends in updateCertiPic or
 * updateZyCertiPDF, which store the current path in a field and switch the preview views. submit
 * checks those fields and the validity state, then hands the files to the presenter, whose success
 * callback closes the screen; all working files sit under one directory that onDestroy removes.
 */
package com.evletix.life.tpsl_sdk.personalcenter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.CustomSelectDialog
import com.evletix.life.tpsl_sdk.personalcenter.contract.IUpdateIDPhotoPresenter
import com.evletix.life.tpsl_sdk.personalcenter.contract.IUpdateIDPhotoView
import com.evletix.life.tpsl_sdk.personalcenter.contract.UpdateIDPhotoPresenter
import com.evletix.life.tpsl_sdk.personalcenter.service.model.AgentCertiInfo
import com.evletix.life.tpsl_sdk.personalcenter.service.model.AgentCertiInfoResponse
import com.evletix.life.tpsl_sdk.personalcenter.service.model.CertiFileInfo
import com.evletix.life.tpsl_sdk.photograph.IDPhotographyActivity
import com.evletix.life.tpsl_sdk.record.download.DownloadManager
import com.evletix.life.tpsl_sdk.ui.PickerView
import com.evletix.life.tpsl_sdk.utils.BitmapUtils
import com.evletix.life.tpsl_sdk.utils.CertiType
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DateUtils
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.FileSelectUtils
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.UriUtils
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import okhttp3.MediaType
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.Date

/*
更新证件照
 */
class UpdateIDPhotoActivity : BaseMVPActivity<IUpdateIDPhotoView, IUpdateIDPhotoPresenter>(),
    IUpdateIDPhotoView {
    /**
     * Fixed from the intent in onCreate. True shows the ID card front/back section and false shows
     * the zy certificate section. It also picks certificate type 1 or 909 for both presenter
     * calls.
     */
    private var isIDCard = false
    private var agentCode = ""
    private var agentName: String? = null
    private var idNum: String? = null
    /**
     * Preview size in pixels passed to Glide's override. The width is the screen width minus 30dp
     * and the height is a fixed 230dp.
     */
    private var picHeight: Int = 0
    private var picWidth: Int = 0
    /**
     * The slot that the next camera or gallery result fills. showSelectDialog sets it before any
     * picker opens and onActivityResult reads it again, so it must not change between launching a
     * picker and receiving its result.
     */
    private var selectPicType = TYPE_ZY_CERTI
    private var selectDialog: CustomSelectDialog? = null
    private var validityPeriodDialog: CustomSelectDialog? = null
    /**
     * Empty means no end date has been chosen; submit rejects that unless longEffective is true.
     */
    private var effectiveEndDate = ""
    private var longEffective = false
    /**
     * Current file of each slot, null or empty when the slot is cleared. submit only accepts a
     * slot whose file still exists on disk.
     */
    private var zyCertiFilePath: String? = null
    /**
     * The zy slot can hold both an image path and this PDF path at once. submit sends the image
     * when its file exists and falls back to the PDF otherwise.
     */
    private var zyCertiPdfFilePath: String? = null
    private var idCardFrontFilePath: String? = null
    private var idCardBackFilePath: String? = null
    /**
     * FROM_MAIN_TAB starts an automatic fetch on open and opens PersonalCenterActivity after a
     * successful submit. Any other value posts an event instead.
     */
    private var from = FROM_PERSONAL_CENTER  //默认从个人中心

    /**
     * Reads the intent, sizes the previews and wires the views before validating agentCode.
     * Because initWidget runs first, the layout is set up even when the screen closes straight
     * away with an error.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_id_photo_tpsl)
        isIDCard = intent.getBooleanExtra("is_id_card", false)
        agentCode = intent.getStringExtra("agent_code").orEmpty()
        agentName = intent.getStringExtra("agent_name")
        idNum = intent.getStringExtra("id_num")
        val screenWidth = DisplayUtils.getScreenWidth(applicationContext)
        picWidth = screenWidth - DisplayUtils.dip2px(applicationContext, 30f).toInt()
        picHeight = DisplayUtils.dip2px(applicationContext, 230f).toInt()
        initWidget()
        if (TextUtils.isEmpty(agentCode)) {
            showMessage("参数错误")
            finish()
            return
        }
        // "from" is read only after the agentCode check, so an invalid launch never starts the
        // fetch.
        from = intent.getIntExtra("from", FROM_PERSONAL_CENTER)
        if (from == FROM_MAIN_TAB) {
            //如果从tab入口进入，则自动从人员管理系统获取证件照信息
            getAgentCertiInfoFromHM()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera screen returns a Uri under "id_picture_path" and only its path part is used.
        // updateCertiPic ignores that path if no file is there.
        if (requestCode == TAKE_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            val uri = data?.getParcelableExtra<Uri>("id_picture_path")
            val path = uri?.path.orEmpty()
            updateCertiPic(path, selectPicType)
        } else if (requestCode == SYSTEM_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data?.data != null) {
                val path =
                    UriUtils.uri2FilePath(this, data.data!!) ?: return
                //如果文件不存在，也直接返回
                if (!FileUtils.fileExist(path)) return
                // Gallery images are never used in place: they are rotated into "<slot path>.temp"
                // and then scaled or copied to the slot's fixed path. Each failure along the way
                // returns silently and leaves the slot unchanged.
                val destPath = getPicPath(selectPicType)
                val tempDestPath = "${destPath}.temp"
                var newPath = BitmapUtils.rotateAndSavePic(path, tempDestPath)
                //检查图片大小，超过1920*1080，则进行压缩
                val size = BitmapUtils.getBitmapSize(newPath!!)
                // Scaling happens only when both sides exceed the limit. Example: 4000x3000 gives
                // ws = min(1920/4000, 1080/3000) = min(0.48, 0.36) = 0.36, so the saved bitmap is
                // 1440x1080 with the same aspect ratio. A 2000x1000 image fails the height test
                // and is copied unscaled.
                if (size[0] > 1920 && size[1] > 1080) {
                    val ws = (1920f / size[0]).coerceAtMost(1080f / size[1])
                    val asInt = (size[0] * ws).toInt()
                    val asInt2 = (size[1] * ws).toInt()
                    val scaleBitmap = BitmapUtils.scaleBitmap(newPath, asInt, asInt2) ?: return
                    newPath = if (BitmapUtils.saveBitmapToFile(destPath, scaleBitmap)) {
                        destPath
                    } else {
                        return
                    }
                } else {
                    //如果图片没有超范围，则直接拷贝到指定路径
                    if (!FileUtils.copyFile(newPath, destPath)) return
                }
                // After either branch, the slot path is the fixed destination rather than the temp
                // file.
                newPath = destPath
                updateCertiPic(newPath, selectPicType)
            }
        } else if (requestCode == SYSTEM_FILE_REQUEST && resultCode == Activity.RESULT_OK) {
            val filePath = FileSelectUtils.getFilePath(this, data) ?: return
            if (filePath.isEmpty()) return
            val path = filePath[0]
            val zyCertiPdfPath = getZyCertiPdfPath()
            if (path.startsWith("content://")) {
                if (!FileSelectUtils.copyUriToFile(applicationContext, Uri.parse(path), zyCertiPdfPath)) return
            } else {
                if (!path.endsWith(".pdf", true)) {
                    showMessage("请选择pdf文件")
                    return
                }
                if (!FileUtils.copyFile(path, zyCertiPdfPath)) return
            }
            updateZyCertiPDF(zyCertiPdfPath)
        }
    }

    /**
     * Deletes the whole working directory. Every photo and PDF produced on this screen is gone
     * once the activity is destroyed, including any never submitted.
     */
    override fun onDestroy() {
        super.onDestroy()
        //有可能会生成文件，在这里删除
        FileUtils.deleteDir(getCertiFileDir())
    }

    override fun createPresenter(): IUpdateIDPhotoPresenter {
        return UpdateIDPhotoPresenter(this)
    }

    /**
     * Picks the first certificate record whose type matches the mode: Identity for ID card,
     * AgentQualificationCertificate otherwise. The certificate code is shown only when present,
     * and the validity period is applied only when an end date is present. So a record with
     * longEffective set but no end date leaves the field as it was. The record's files are then
     * downloaded.
     */
    override fun getAgentCertiInfoFromHMSucc(respone: AgentCertiInfoResponse) {
        if (respone.certiInfos.isNullOrEmpty()) {
            showMessage("人员管理系统未返回照片信息")
            return
        }
        var info: AgentCertiInfo? = null
        for (i in respone.certiInfos) {
            if (if (isIDCard) i.certiType == CertiType.Identity else i.certiType == CertiType.AgentQualificationCertificate) {
                info = i
            }
            // Stops at the first match; later records of the same type are ignored.
            if (info != null) break
        }
        if (info == null || info.fileInfos.isNullOrEmpty()) {
            showMessage("人员管理系统未返回照片信息")
            return
        }
        if (!TextUtils.isEmpty(info.certiCode)) {
            val tvCertiCode = findViewById<TextView>(R.id.et_certi_code)
            tvCertiCode.text = info.certiCode
        }
        if (!TextUtils.isEmpty(info.effectiveEndDate)) {
            updateValiPeriod(info.longEffective, info.effectiveEndDate)
        }
        startDownLoadPic(info.fileInfos)
    }

    override fun getAgentCertiInfoFromHMFail(message: String) {
        showMessage(message)
    }

    /**
     * With FROM_MAIN_TAB the personal center opens; other callers are told through the
     * "update_certi_photo_succ" string event on the default EventBus. Both paths then close this
     * screen.
     */
    override fun submitSucc() {
        if (from == FROM_MAIN_TAB) {
            startActivity(Intent(this, PersonalCenterActivity::class.java))
        } else {
            //通知证件照更新成功
            EventBus.getDefault().post("update_certi_photo_succ")
        }
        finish()
    }

    override fun submitFail(message: String) {
        showMessage(message)
    }

    /**
     * Shared by onCreate (for the main tab entry) and the bottom entry of the select dialog. The
     * type code 1 or 909 is sent as a string together with the agent type from Configs.
     */
    private fun getAgentCertiInfoFromHM() {
        val certiType =
            if (isIDCard) 1 else 909
        presenter.getAgentCertiInfoFromHM(
            agentCode,
            Configs.agentInfo.agentType,
            certiType.toString()
        )
    }

    /**
     * Each close button deletes the slot's file on disk before clearing the slot, so a cleared
     * photo cannot be submitted later. The zy close button clears both the image and the PDF. The
     * last block shows the section for the current mode and resets its slots to the empty state,
     * which also sets the default and close icon visibility.
     */
    private fun initWidget() {
        initToolbar()
        val tvName = findViewById<TextView>(R.id.et_name)
        tvName.text = agentName
        val tvCertiCode = findViewById<TextView>(R.id.et_certi_code)
        tvCertiCode.text = idNum
        val tvValiPeriod = findViewById<TextView>(R.id.et_validity_period)
        tvValiPeriod.setOnClickListener {
            showValidityPeriodDialog()
        }
        //展业证照片
        val zyCertiDefault = findViewById<ImageView>(R.id.iv_zy_certi_default)
        zyCertiDefault.setOnClickListener {
            showSelectDialog(TYPE_ZY_CERTI)
        }
        val ZyCertiClose = findViewById<ImageView>(R.id.iv_zy_certi_close)
        ZyCertiClose.setOnClickListener {
            if (!TextUtils.isEmpty(zyCertiFilePath)) {
                FileUtils.delete(zyCertiFilePath!!)
            }
            updateZyCertiPicture(null)
            if (!TextUtils.isEmpty(zyCertiPdfFilePath)) {
                FileUtils.delete(zyCertiPdfFilePath!!)
            }
            updateZyCertiPDF(null)
        }
        //身份证正面
        val idCardFrontDefault = findViewById<ImageView>(R.id.iv_idcard_front_default)
        idCardFrontDefault.setOnClickListener {
            showSelectDialog(TYPE_IDCARD_FRONT)
        }
        val idCardFrontClose = findViewById<ImageView>(R.id.iv_idcard_front_close)
        idCardFrontClose.setOnClickListener {
            if (!TextUtils.isEmpty(idCardFrontFilePath)) {
                FileUtils.delete(idCardFrontFilePath!!)
            }
            updateIdCardFrontPicture(null)
        }
        //身份证反面
        val idCardBackDefault = findViewById<ImageView>(R.id.iv_idcard_back_default)
        idCardBackDefault.setOnClickListener {
            showSelectDialog(TYPE_IDCARD_BACK)
        }
        val idCardBackClose = findViewById<ImageView>(R.id.iv_idcard_back_close)
        idCardBackClose.setOnClickListener {
            if (!TextUtils.isEmpty(idCardBackFilePath)) {
                FileUtils.delete(idCardBackFilePath!!)
            }
            updateIdCardBackPicture(null)
        }
        val tvUpdate = findViewById<TextView>(R.id.tv_update)
        tvUpdate.setOnClickListener {
            submit()
        }
        if (isIDCard) {//更新身份证正反面
            findViewById<RelativeLayout>(R.id.view_zy_certi).visibility = View.GONE
            findViewById<ScrollView>(R.id.view_idcard).visibility = View.VISIBLE
            updateIdCardFrontPicture(null)
            updateIdCardBackPicture(null)
        } else {//更新展业证
            findViewById<RelativeLayout>(R.id.view_zy_certi).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.view_idcard).visibility = View.GONE
            updateZyCertiPicture(null)
            updateZyCertiPDF(null)
        }
    }

    private fun initToolbar() {
        val ivBack = findViewById<ImageView>(R.id.iv_back_tpsl)
        ivBack.setOnClickListener { onBackPressed() }
        val ivCenter = findViewById<ImageView>(R.id.iv_center_tpsl)
        ivCenter.visibility = View.GONE
        val title = findViewById<TextView>(R.id.tv_title_tpsl)
        title.visibility = View.VISIBLE
        title.text = "更新证件照"
        val tvRight = findViewById<ImageView>(R.id.iv_right_tpsl)
        tvRight.visibility = View.GONE
    }

    /**
     * Records which slot the chosen action will fill, then shows the dialog. The dialog is built
     * once and reused, and its actions read the selectPicType field when they run. The label of
     * the file entry, however, is fixed by the slot type at first build, so it is set only when
     * that slot is TYPE_ZY_CERTI. Calls are ignored while finishing or while the dialog is already
     * open.
     */
    private fun showSelectDialog(selectPicType: Int) {
        if (isFinishing) {//如果页面被销毁，不再显示
            return
        }
        if (selectDialog != null && selectDialog!!.isShowing()) return
        //每次初始化，设置当前操作的证照
        this.selectPicType = selectPicType
        if (selectDialog == null) selectDialog = CustomSelectDialog.Builder()
            .setContext(this)
            .setMessage("请选择操作")
            .setTopText("拍照")
            .setMiddleText("从相册上传")
            .setMiddle2Text(
                if (selectPicType == TYPE_ZY_CERTI) {
                    "文件"
                } else {
                    ""
                }
            )
            .setBottomText("从人员管理系统获取")
            .setCancelText("取消")
            .showBottom(true)
            .setOnTopListener {
                selectDialog!!.dismiss()
                takePicture()
            }
            .setOnMiddleListener {
                selectDialog!!.dismiss()
                selectPictureFromGallery()
            }
            .setOnMiddle2Listener {
                selectDialog!!.dismiss()
                //打开文档选择
                FileSelectUtils.openSystemFile(
                    this@UpdateIDPhotoActivity, SYSTEM_FILE_REQUEST, "application/pdf"
                )
            }
            .setOnBottomListener {
                // The bottom entry fetches records for the whole mode. The downloaded files go to
                // slots chosen from each record, not to the slot that opened the dialog.
                selectDialog!!.dismiss()
                getAgentCertiInfoFromHM()
            }
            .setOnCancelListener {
                selectDialog!!.dismiss()
            }
            ?.build()
        selectDialog?.show()
        selectDialog?.setCanceledOnTouchOutside(true)
    }

    /**
     * Built once, like the select dialog. "长期有效" sets long-term with no end date, and "选择日期" opens
     * the date picker.
     */
    private fun showValidityPeriodDialog() {
        if (isFinishing) {//如果页面被销毁，不再显示
            return
        }
        if (validityPeriodDialog != null && validityPeriodDialog!!.isShowing()) return
        if (validityPeriodDialog == null) validityPeriodDialog = CustomSelectDialog.Builder()
            .setContext(this)
            .setMessage("请选择操作")
            .setTopText("长期有效")
            .setMiddleText("选择日期")
            .setCancelText("取消")
            .setOnTopListener {
                validityPeriodDialog!!.dismiss()
                updateValiPeriod(true, null)
            }
            .setOnMiddleListener {
                validityPeriodDialog!!.dismiss()
                showDateSelectDialog()
            }
            .setOnCancelListener {
                validityPeriodDialog!!.dismiss()
            }
            ?.build()
        validityPeriodDialog?.show()
        validityPeriodDialog?.setCanceledOnTouchOutside(true)
    }

    private fun showDateSelectDialog() {
        //展示日期选择
        PickerView()
            .showCertiValidityPeriodSelectView(this, object : PickerView.OnTimeSelectedListener {
                // The chosen date is formatted as yyyy-MM-dd and stored with longEffective false,
                // replacing any earlier long-term choice.
                override fun onTimeSelect(date: Date?) {
                    val validityPeriodDate = DateUtils.format(date, "yyyy-MM-dd")
                    updateValiPeriod(false, validityPeriodDate)
                }
            }, null)
    }

    /**
     * 下载图片
     * @param fileInfos 人管系统返回的人员信息中照片信息
     */
    private fun startDownLoadPic(fileInfos: ArrayList<CertiFileInfo>?) {
        // Every URL is checked before any download, so an incomplete set shows the message without
        // starting the thread.
        if (fileInfos.isNullOrEmpty()) {
            return
        }
        for (i in fileInfos) {
            if (TextUtils.isEmpty(i.fileUrl)) {
                showMessage("人员管理系统未返回照片信息")
                return
            }
        }
        // Downloads run on a new thread, but views may only be changed on the main thread, so each
        // step posts a message to the main-looper handler instead. DOWNLOAD_FINISH is sent after
        // the loop even when some downloads fail; a failed file just sends no update.
        Thread {
            handler.sendEmptyMessage(DOWNLOAD_START)
            for (e in fileInfos) {
                // In ID card mode, sideType 1 goes to the front slot and any other value to the
                // back slot. In zy mode, a record whose fileType is "pdf" goes to the PDF path and
                // the rest go to the image path.
                val updatePicType = if (isIDCard) {
                    if (e.sideType == 1) {
                        TYPE_IDCARD_FRONT
                    } else {
                        TYPE_IDCARD_BACK
                    }
                } else {
                    TYPE_ZY_CERTI
                }
                var destPicPath = if (updatePicType == TYPE_ZY_CERTI && "pdf" == e.fileType) {
                    getZyCertiPdfPath()
                } else {
                    getPicPath(updatePicType)
                }
                // The old file at the fixed path is removed first, so it is not shown again if
                // this download fails.
                FileUtils.delete(destPicPath)
                if (DownloadManager.instance.download(e.fileUrl!!, destPicPath)) {
                    // Image downloads are replaced by the path returned from rotateAndSavePic, and
                    // that result is asserted non-null.
                    if (!destPicPath.endsWith(".pdf", true)) {
                        //PDF不需要旋转
                        destPicPath = BitmapUtils.rotateAndSavePic(destPicPath)!!
                    }
                    val m = Message()
                    m.what = DOWNLOAD_UPDATE
                    m.arg1 = updatePicType
                    m.obj = destPicPath
                    handler.sendMessage(m)
                }
            }
            handler.sendEmptyMessage(DOWNLOAD_FINISH)
        }.start()
    }

    /**
     * Runs on the main looper. DOWNLOAD_UPDATE routes by file name: a .pdf path goes to the PDF
     * preview and anything else goes to the slot in arg1.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            when (msg?.what) {
                DOWNLOAD_START -> {
                    showLoading("下载图片中...")
                }
                DOWNLOAD_FINISH -> {
                    hideLoading()
                }
                DOWNLOAD_UPDATE -> {
                    hideLoading()
                    val path = msg.obj as String
                    if (path.endsWith(".pdf", true)) {
                        updateZyCertiPDF(path)
                    } else {
                        updateCertiPic(path, msg.arg1)
                    }
                }
            }
        }
    }

    /**
     * Ignores paths with no file behind them, so a missing camera result or download leaves the
     * slot as it was. Unknown type values do nothing.
     */
    private fun updateCertiPic(filePath: String, updatePicType: Int) {
        if (!FileUtils.fileExist(filePath)) return
        when (updatePicType) {
            TYPE_ZY_CERTI -> {
                updateZyCertiPicture(filePath)
            }
            TYPE_IDCARD_FRONT -> {
                updateIdCardFrontPicture(filePath)
            }
            TYPE_IDCARD_BACK -> {
                updateIdCardBackPicture(filePath)
            }
        }
    }

    /**
     * Stores the image path and hides the PDF view, so the image replaces a PDF on screen while
     * the PDF path field itself is kept. An empty path shows the default icon and hides the close
     * button.
     */
    private fun updateZyCertiPicture(zyCertiFilePath: String?) {
        this.zyCertiFilePath = zyCertiFilePath
        //刷新pdf预览，切换为图片
        val pdfView = findViewById<PDFView>(R.id.pdfview_zy_certi)
        pdfView.visibility = View.GONE
        //刷新图片预览
        if (TextUtils.isEmpty(zyCertiFilePath)) {
            findViewById<ImageView>(R.id.iv_zy_certi).setImageBitmap(null)
            findViewById<ImageView>(R.id.iv_zy_certi).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_zy_certi_default).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_zy_certi_close).visibility = View.GONE
        } else {
            // Both caches are skipped because each slot reuses the same fixed file name. A cached
            // entry for that path could show the earlier picture after a new one is saved there.
            val request = Glide.with(this)
                .load(File(zyCertiFilePath)) //如果有自定义缓存路径，在这里可以传Uri
                .skipMemoryCache(true) //true禁止Glide内存缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE) //禁止Glide硬盘缓存
                .override(picWidth, picHeight)
            request.into(findViewById<ImageView>(R.id.iv_zy_certi))
            findViewById<ImageView>(R.id.iv_zy_certi).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_zy_certi_default).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_zy_certi_close).visibility = View.VISIBLE
        }
    }

    /**
     * Same empty/filled switch as the zy image, for the front slot; the back slot below works the
     * same way.
     */
    private fun updateIdCardFrontPicture(idCardFrontFilePath: String?) {
        this.idCardFrontFilePath = idCardFrontFilePath
        if (TextUtils.isEmpty(idCardFrontFilePath)) {
            findViewById<ImageView>(R.id.iv_idcard_front).setImageBitmap(null)
            findViewById<ImageView>(R.id.iv_idcard_front).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_idcard_front_default).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_idcard_front_close).visibility = View.GONE
        } else {
            val request = Glide.with(this)
                .load(File(idCardFrontFilePath)) //如果有自定义缓存路径，在这里可以传Uri
                .skipMemoryCache(true) //true禁止Glide内存缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE) //禁止Glide硬盘缓存
                .override(picWidth, picHeight)
            request.into(findViewById<ImageView>(R.id.iv_idcard_front))
            findViewById<ImageView>(R.id.iv_idcard_front).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_idcard_front_default).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_idcard_front_close).visibility = View.VISIBLE
        }
    }

    private fun updateIdCardBackPicture(idCardBackFilePath: String?) {
        this.idCardBackFilePath = idCardBackFilePath
        if (TextUtils.isEmpty(idCardBackFilePath)) {
            findViewById<ImageView>(R.id.iv_idcard_back).setImageBitmap(null)
            findViewById<ImageView>(R.id.iv_idcard_back).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_idcard_back_default).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_idcard_back_close).visibility = View.GONE
        } else {
            val request = Glide.with(this)
                .load(File(idCardBackFilePath)) //如果有自定义缓存路径，在这里可以传Uri
                .skipMemoryCache(true) //true禁止Glide内存缓存
                .diskCacheStrategy(DiskCacheStrategy.NONE) //禁止Glide硬盘缓存
                .override(picWidth, picHeight)
            request.into(findViewById<ImageView>(R.id.iv_idcard_back))
            findViewById<ImageView>(R.id.iv_idcard_back).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_idcard_back_default).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_idcard_back_close).visibility = View.VISIBLE
        }
    }

    /**
     * Mirror of updateZyCertiPicture: stores the PDF path and hides the image view while keeping
     * zyCertiFilePath. A non-empty path loads the file into the PDF view with spacing 10 between
     * pages.
     */
    private fun updateZyCertiPDF(zyCertiFilePath: String?) {
        zyCertiPdfFilePath = zyCertiFilePath
        //刷新图片，隐藏
        val ivZyCerti = findViewById<ImageView>(R.id.iv_zy_certi)
        ivZyCerti.visibility = View.GONE
        if (TextUtils.isEmpty(zyCertiFilePath)) {
            val pdfView = findViewById<PDFView>(R.id.pdfview_zy_certi)
            pdfView.visibility = View.GONE
            findViewById<ImageView>(R.id.iv_zy_certi_default).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_zy_certi_close).visibility = View.GONE
        } else {
            val pdfView = findViewById<PDFView>(R.id.pdfview_zy_certi)
            pdfView.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_zy_certi_default).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_zy_certi_close).visibility = View.VISIBLE
            findViewById<PDFView>(R.id.pdfview_zy_certi)
                .fromFile(File(zyCertiFilePath))
                .enableAnnotationRendering(true)
                .scrollHandle(DefaultScrollHandle(this))
                .spacing(10)
                .load()
        }
    }

    /**
     * With longEffective true the text always reads "长期有效", while the date is still stored as
     * given, or empty when null. With false and a null or empty date, the stored date is cleared
     * but the displayed text stays unchanged, and submit then rejects it.
     */
    private fun updateValiPeriod(longEffective: Boolean, validityPeriodDate: String?) {
        this.longEffective = longEffective
        effectiveEndDate = validityPeriodDate ?: ""
        findViewById<TextView>(R.id.et_validity_period).setTextColor(Color.BLACK)
        if (longEffective) {
            findViewById<TextView>(R.id.et_validity_period).text = "长期有效"
        } else if (!TextUtils.isEmpty(validityPeriodDate)) {
            findViewById<TextView>(R.id.et_validity_period).text = validityPeriodDate
        }
    }

    /**
     * Each slot has one fixed file name in the working directory, so a new photo for a slot
     * overwrites the previous one. Unknown types fall back to "agent_certi.jpg".
     */
    private fun getPicPath(picType: Int): String {
        val fileName: String = if (picType == TYPE_ZY_CERTI) {
            "agent_zy_certi.jpg"
        } else if (picType == TYPE_IDCARD_FRONT) {
            "agent_idcard_front.jpg"
        } else if (picType == TYPE_IDCARD_BACK) {
            "agent_idcard_back.jpg"
        } else {
            "agent_certi.jpg"
        }
        return getCertiFileDir() + "/" + fileName
    }

    private fun getZyCertiPdfPath(): String {
        return getCertiFileDir() + "/" + "agent_zy_certi.pdf"
    }

    /**
     * Built from getExternalFilesDir(""). Every path above lives inside this directory, which
     * onDestroy deletes.
     */
    private fun getCertiFileDir(): String {
        return "${getExternalFilesDir("")}/tpsl_certi"
    }

    /**
     * Checks validity first, then files, stopping at the first failure with a message. Files are
     * checked on disk, not just by field, so a slot whose file was deleted counts as empty.
     */
    private fun submit() {
        if (!longEffective && TextUtils.isEmpty(effectiveEndDate)) {
            showMessage("请选择证件有效期")
            return
        }
        if (isIDCard) {
            if (!FileUtils.fileExist(idCardFrontFilePath ?: "")) {
                showMessage("请上传身份证人像面照片")
                return
            }
            if (!FileUtils.fileExist(idCardBackFilePath ?: "")) {
                showMessage("请上传身份证国徽面照片")
                return
            }
        } else {
            if (!FileUtils.fileExist(zyCertiFilePath ?: "") && !FileUtils.fileExist(
                    zyCertiPdfFilePath ?: ""
                )
            ) {
                showMessage("请上传展业证照片或文件")
                return
            }
        }
        // Paths and media types are parallel lists of equal length. ID card mode sends two JPEGs,
        // front then back, with category 1; zy mode sends one JPEG or one PDF with category 909.
        var agentCertiCategory = 1
        val pictureFilePathList = ArrayList<String>()
        val mediaTypeList = ArrayList<MediaType>()
        if (isIDCard) {
            pictureFilePathList.add(idCardFrontFilePath!!)
            pictureFilePathList.add(idCardBackFilePath!!)
            mediaTypeList.add(MediaType.parse("image/jpeg")!!)
            mediaTypeList.add(MediaType.parse("image/jpeg")!!)
        } else {
            agentCertiCategory = 909
            if (FileUtils.fileExist(zyCertiFilePath ?: "")) {
                pictureFilePathList.add(zyCertiFilePath!!)
                mediaTypeList.add(MediaType.parse("image/jpeg")!!)
            } else if (FileUtils.fileExist(zyCertiPdfFilePath ?: "")) {
                pictureFilePathList.add(zyCertiPdfFilePath!!)
                mediaTypeList.add(MediaType.parse("application/pdf")!!)
            }
        }
        presenter.submit(
            agentCode, Configs.agentInfo.agentType, agentCertiCategory, effectiveEndDate, longEffective,
            pictureFilePathList, mediaTypeList
        )
    }

    /**
     * The camera screen gets the slot's fixed path as "file_path", and its result is handled under
     * TAKE_PICTURE_REQUEST.
     */
    private fun takePicture() {
        val intent = Intent(this, IDPhotographyActivity::class.java)
        intent.putExtra("is_agent", true)
        intent.putExtra("file_path", getPicPath(selectPicType))
        startActivityForResult(intent, TAKE_PICTURE_REQUEST)
    }

    /**
     * Opens the system picker for external images; onActivityResult resolves the chosen Uri to a
     * file path.
     */
    private fun selectPictureFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, SYSTEM_PICTURE_REQUEST)
    }

    companion object {
        /**
         * Values of the "from" intent extra.
         */
        const val FROM_MAIN_TAB = 1
        const val FROM_PERSONAL_CENTER = 2

        /**
         * Slot ids, used for selectPicType, getPicPath and the arg1 of DOWNLOAD_UPDATE messages.
         */
        const val TYPE_ZY_CERTI = 1 // 展业证
        const val TYPE_IDCARD_FRONT = 2 //身份证人像面
        const val TYPE_IDCARD_BACK = 3  //身份证国徽面

        /**
         * Message codes sent from the download thread to the handler.
         */
        const val DOWNLOAD_START = 11
        const val DOWNLOAD_UPDATE = 12
        const val DOWNLOAD_FINISH = 13

        /**
         * Request codes matched in onActivityResult.
         */
        const val TAKE_PICTURE_REQUEST = 0x100
        const val SYSTEM_PICTURE_REQUEST = 0x101
        const val SYSTEM_FILE_REQUEST = 0x102
    }
}
