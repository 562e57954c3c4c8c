/*
 * Lists the bank double-record entries kept as JSON in shared preferences, opens an upload screen
 * for an entry, and deletes an entry after a long press. Deletion goes through a menu dialog and
 * then a confirm dialog. An entry with a contNo first goes to the presenter's reRecordNotify, and
 * reRecordNotifySucc finishes the removal through deltetBR. An entry without one is removed at
 * once. Removal rewrites the stored JSON from the adapter's list, deletes files, and then reloads
 * the screen from storage.
 */
package com.evletix.life.tpsl_sdk.bank.record

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.record.adapter.BankRecordAdapter
import com.evletix.life.tpsl_sdk.bank.record.contract.BankRecordPresenter
import com.evletix.life.tpsl_sdk.bank.record.contract.IBankRecordPresenter
import com.evletix.life.tpsl_sdk.bank.record.contract.IBankRecordView
import com.evletix.life.tpsl_sdk.bank.service.model.BankRecord
import com.evletix.life.tpsl_sdk.bank.upload.BankUploadActivity
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.dialog.CustomSelectDialog
import com.evletix.life.tpsl_sdk.service.model.UploadNotifyRequest
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.GsonUtils
import com.evletix.life.tpsl_sdk.utils.SPUtils
import com.evletix.life.tpsl_sdk.web.CommonWebViewActivity

import java.io.File

class BankRecordActivity : BaseMVPActivity<IBankRecordView, IBankRecordPresenter>(),
    IBankRecordView {

    /**
     * The adapter's list is the one deleteBankRecord edits and writes back to storage.
     */
    private var adapter: BankRecordAdapter? = null

    //删除的单证
    private var deltetBR: BankRecord? = null

    /**
     * Both dialogs are kept in fields so isShowing can block a second copy and the listeners can
     * dismiss them.
     */
    private var menuDialog: CustomSelectDialog? = null
    private var deleteConfirmDialog: BaseSelectDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_record_tpsl)
        initWidget()
        // Runs after initWidget because updateView hands the list to the adapter, which must
        // already exist.
        updateView()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Reloads from storage, so an existing instance brought back to the front shows entries
        // saved elsewhere.
        updateView()
    }

    override fun createPresenter(): IBankRecordPresenter {
        return BankRecordPresenter(this)
    }

    /**
     * Called once the re-record notification succeeds. It deletes the entry saved in deltetBR, and
     * does nothing if that is null.
     */
    override fun reRecordNotifySucc() {
        deltetBR?.let {
            deleteBankRecord(it)
        }
    }

    /**
     * On failure the entry stays in storage and on screen; only the message is shown.
     */
    override fun reRecordNotifyFail(message: String) {
        showMessage(message)
    }

    private fun initWidget() {
        initToolbar()
        adapter = BankRecordAdapter(this)
        adapter?.setItemClickListener(object : BankRecordAdapter.OnItemClickListener {
            override fun onUpload(item: BankRecord) {
                val intent = Intent(this@BankRecordActivity, BankUploadActivity::class.java)
                // The whole BankRecord travels as an extra, so it must be Serializable or
                // Parcelable.
                intent.putExtra("bank_record", item)
                startActivity(intent)
            }

            override fun onItemClick(item: BankRecord) {

            }

            override fun onItemLongClick(item: BankRecord) {
                showMenuDialog(item)
            }

        })
        findViewById<RecyclerView>(R.id.rv_tpsl).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_tpsl).apply {
            layoutManager = LinearLayoutManager(context)
        }
    }

    private fun initToolbar() {
        findViewById<ImageView>(R.id.iv_back_tpsl).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.iv_center_tpsl).visibility = View.GONE
        findViewById<TextView>(R.id.tv_title_tpsl).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_title_tpsl).text = "新单双录"

        findViewById<ImageView>(R.id.iv_right_tpsl).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_right_tpsl).setImageResource(R.drawable.icon_add_ticket_tpsl)
        findViewById<ImageView>(R.id.iv_right_tpsl).setOnClickListener {
            val intent = Intent(this, CommonWebViewActivity::class.java)
            intent.putExtra("web_title", "新单双录")
            intent.putExtra("web_url", Configs.bankInputUrl)
            startActivity(intent)
        }
    }

    private fun updateView() {
        val bankRecord = SPUtils.getBankRecord(applicationContext)
        // A null or empty parse result both lead to the empty-state view.
        val list = GsonUtils.parseArray(bankRecord, BankRecord::class.java)
        if (!list.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.view_no_data).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rv_tpsl).visibility = View.VISIBLE
            adapter?.setBankRecordList(list)
        } else {
            findViewById<LinearLayout>(R.id.view_no_data).visibility = View.VISIBLE
            // The list is only hidden, not cleared, so the adapter keeps whatever list it last
            // had.
            findViewById<RecyclerView>(R.id.rv_tpsl).visibility = View.GONE
        }
    }

    private fun showMenuDialog(item: BankRecord) {
        if (isFinishing) {
            return
        }
        // A long press while the menu is open is ignored rather than stacking a second menu.
        if (menuDialog?.isShowing == true) {
            return
        }
        // Rebuilt on each call so the listeners act on the current item
        menuDialog = CustomSelectDialog.Builder().setContext(this)
            .setMessage("请选择操作").setTopText("双录银行单删除").setMiddleText("")
            .showMiddle(false).setCancelText("取消")
            .setOnTopListener {
                menuDialog?.dismiss()
                showDeleteConfirmDialog(item)
            }
            .setOnMiddleListener {
            }
            .setOnCancelListener {
                menuDialog?.dismiss()
            }
            .build()

        menuDialog?.show()
        // A tap outside closes the menu, unlike the confirm dialog, which forces a button choice.
        menuDialog?.setCanceledOnTouchOutside(true)
    }

    private fun showDeleteConfirmDialog(item: BankRecord) {
        if (isFinishing) {
            return
        }
        if (deleteConfirmDialog?.isShowing == true) {
            return
        }

        // Rebuilt on each call so the listeners act on the current item
        deleteConfirmDialog = BaseSelectDialog.Builder().setContext(this)
            .setMessage("删除后视频需要重新录制，是否确认删除。")
            .setConfirmText("确认").setCancelText("取消")
            .setOnConfirmListener {
                deleteConfirmDialog?.dismiss()
                // For example, an entry with contNo "123" must be notified first, while an entry
                // with an empty or null contNo is deleted locally right away.
                if (!TextUtils.isEmpty(item.contNo))
                {
                    // Stored before the asynchronous call so the success callback knows which
                    // entry to remove; a later confirmation overwrites it.
                    deltetBR = item
                    // The !! cannot fail here because contNo was just checked to be non-empty.
                    presenter.reRecordNotify(
                        UploadNotifyRequest(
                            Configs.source, item.contNo!!,
                            Configs.comCode, item.recordTime,
                            "4.2.0", Configs.deviceId
                        )
                    )
                }
                else
                {
                    deleteBankRecord(item)
                }
            }
            .setOnCancelListener {
                deleteConfirmDialog?.dismiss()
            }
            .build()

        deleteConfirmDialog?.setCancelable(false)
        deleteConfirmDialog?.setCanceledOnTouchOutside(false)
        deleteConfirmDialog?.show()
    }

    private fun deleteBankRecord(deleteBR: BankRecord) {
        val bankRecordList = adapter?.getBankRecordList()
        // Nothing is removed if the adapter is missing or holds no entries.
        if (bankRecordList.isNullOrEmpty()) {
            return
        }
        // remove matches by BankRecord equality. If no element matches, the unchanged list is
        // still saved and the files are still deleted.
        bankRecordList.remove(deleteBR)
        // Storage is written before updateView, because updateView rereads storage instead of
        // using the adapter's list.
        SPUtils.saveBankRecord(applicationContext, GsonUtils.toJson(bankRecordList))
        deleteFile(deleteBR)
        updateView()
    }

    //删除文件
    private fun deleteFile(deleteBR: BankRecord) {
        // This is the root of the app's external files directory. If it does not exist, no files
        // are touched.
        val path = this.getExternalFilesDir("").toString()
        val file = File(path)
        //判断SD卡文件是否存在
        if (!file.exists()) {
            return
        }
        try {
            // The entry's own record directory is found through its tempContNo. The fixed
            // subfolders after it are deleted on every deletion, whichever entry it is.
            FileUtils.delete(SPUtils.getRecordDirPath(applicationContext, deleteBR.tempContNo) ?: "")
            FileUtils.delete(path + "/tmpPicture")
            FileUtils.delete(path + "/logFiles")
            FileUtils.delete(path + "/pdfFiles")
            FileUtils.delete(path + "/audioFiles")
            FileUtils.delete(path + "/faceVerify")

            // Top-level names are matched by substring, so contNo "123" matches both "123.mp4" and
            // "A1234".
            if (!TextUtils.isEmpty(deleteBR.contNo))
            {
                //删除目录下保单号相关的文件
                val files = file.listFiles()
                for (childFile in files) {
                    val fileName = childFile.name //目录或文件名
                    if (fileName.contains(deleteBR.contNo!!)) {
                        FileUtils.delete(childFile.absolutePath)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
