/*
 * Shows an agent's personal center, with one tab for the zy certificate photo and one for the ID
 * card photos. On creation the screen registers with EventBus, wires its widgets and asks the
 * presenter for the certificate info. A successful answer is stored in respone, and updateView
 * splits it by certificate type into the two sections. Deleting goes through a confirm dialog to
 * the presenter, and a successful delete reloads the data. Updating opens UpdateIDPhotoActivity,
 * whose success event also reloads. zyPicUrl and idCardFileInfos are written by the update methods
 * and read by the preview methods.
 */
package com.evletix.life.tpsl_sdk.personalcenter

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.personalcenter.adapter.IdCardAdapter
import com.evletix.life.tpsl_sdk.personalcenter.contract.IPersonalCenterPresenter
import com.evletix.life.tpsl_sdk.personalcenter.contract.IPersonalCenterView
import com.evletix.life.tpsl_sdk.personalcenter.contract.PersonalCenterPresenter
import com.evletix.life.tpsl_sdk.personalcenter.service.model.AgentCertiInfo
import com.evletix.life.tpsl_sdk.personalcenter.service.model.AgentCertiInfoResponse
import com.evletix.life.tpsl_sdk.personalcenter.service.model.CertiFileInfo
import com.evletix.life.tpsl_sdk.ui.PicturePreviewActivity
import com.evletix.life.tpsl_sdk.utils.CertiType
import com.evletix.life.tpsl_sdk.utils.Configs

import kotlinx.android.synthetic.main.activity_personal_center_tpsl.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the view for PersonalCenterPresenter, which reports results back through the Succ and
 * Fail callbacks below.
 */
class PersonalCenterActivity : BaseMVPActivity<IPersonalCenterView, IPersonalCenterPresenter>(),
    IPersonalCenterView {

    /**
     * 退出登录弹窗
     */
    private var logoutDialog: BaseSelectDialog? = null

    /**
     * 删除二次确认弹窗
     */
    private var deleteConfirmDialog: BaseSelectDialog? = null

    /**
     * 展业证图片路径
     */
    private var zyPicUrl: String? = null

    /**
     * 身份证照片集合
     */
    private var idCardFileInfos: ArrayList<CertiFileInfo>? = null

    /**
     * 身份证照片适配器
     */
    private lateinit var idAdapter: IdCardAdapter

    /**
     * Set only by a successful load and never cleared. Because it is lateinit, the update buttons
     * and the two code lookups need that first load to have arrived before they can read it.
     */
    private lateinit var respone: AgentCertiInfoResponse

    /**
     * The layout must be set before initWidget touches the synthetic views. The EventBus
     * registration lets receive pick up the photo-updated event while this screen is alive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_center_tpsl)
        EventBus.getDefault().register(this)
        initWidget()
        requestData()
    }

    /**
     * Undoes the registration made in onCreate, so the bus no longer holds this activity after it
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun createPresenter(): IPersonalCenterPresenter {
        return PersonalCenterPresenter(this)
    }

    /**
     * Keeps the response for later code lookups and agent name extras, then redraws both
     * certificate sections from it.
     */
    override fun getAgentCertiInfoFromTpslSucc(respone: AgentCertiInfoResponse) {
        this.respone = respone
        updateView()
    }

    override fun getAgentCertiInfoFromTpslFail(message: String) {
        showMessage(message)
    }

    /**
     * Nothing is patched locally after a delete: the screen refetches everything and redraws it
     * from the new response.
     */
    override fun deletAgentCertiSucc() {
        requestData()
    }

    override fun deletAgentCertiFail(message: String) {
        showMessage(message)
    }

    private fun initWidget() {
        initToolbar()
        tv_tab_certi_zy.setOnClickListener {
            selectZyTab()
        }
        tv_tab_id_card.setOnClickListener {
            selectIDCardTab()
        }
        // Deleting is offered only while the zy picture is showing. The literal 909 is the same
        // type code that getZyCertiCode matches.
        tv_certi_zy_delete.setOnClickListener {
            if (tv_certi_zy_pic.visibility == View.VISIBLE) {
                showDeleteConfirmDialog(909)
            } else {
                showMessage("暂无展业证图片")
            }
        }
        // The extras tell UpdateIDPhotoActivity which certificate is being edited, using the
        // current certificate code from respone. Both the zy and the ID card buttons use the same
        // "is_id_card" key.
        tv_certi_zy_update.setOnClickListener {
            val intent = Intent(this, UpdateIDPhotoActivity::class.java)
            intent.putExtra("is_id_card", false)
            intent.putExtra("agent_code", Configs.agentInfo.agentCode)
            intent.putExtra("agent_name", respone.agentName)
            intent.putExtra("id_num", getZyCertiCode())
            startActivity(intent)
        }
        tv_certi_zy_look.setOnClickListener {
            previewZyPic()
        }
        tv_id_card_delete.setOnClickListener {
            if (view_id_card_pic.visibility == View.VISIBLE) {
                showDeleteConfirmDialog(1)
            } else {
                showMessage("暂无身份证图片")
            }
        }
        tv_id_card_update.setOnClickListener {
            val intent = Intent(this, UpdateIDPhotoActivity::class.java)
            intent.putExtra("is_id_card", true)
            intent.putExtra("agent_code", Configs.agentInfo.agentCode)
            intent.putExtra("agent_name", respone.agentName)
            intent.putExtra("id_num", getIdCardCode())
            startActivity(intent)
        }
        tv_id_card_look.setOnClickListener {
            previewIDCardPic()
        }
        iv_id_card_arrow_left.setOnClickListener {
            // Stepping off either end is ignored. For example, at item 0 the target is -1, which
            // is outside 0 until count, so the pager stays put.
            var position = vp_id_card_pic.currentItem - 1
            if (position in 0 until idAdapter.count) {
                vp_id_card_pic.currentItem = position
            }
        }
        iv_id_card_arrow_right.setOnClickListener {
            var position = vp_id_card_pic.currentItem + 1
            if (position in 0 until idAdapter.count) {
                vp_id_card_pic.currentItem = position
            }
        }
        idAdapter = IdCardAdapter(this)
        vp_id_card_pic.adapter = idAdapter
        vp_id_card_pic.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Swiping and the arrow buttons both land here, so the arrow visibility stays in step
            // with the page however the page was changed.
            override fun onPageSelected(position: Int) {
                updateIdCardArrow(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // The caller can open the screen on the ID card tab through the same "is_id_card" extra.
        // Without it, the zy tab is the default.
        if (intent.getBooleanExtra("is_id_card", false)) {
            selectIDCardTab()
        } else {
            selectZyTab()
        }
    }

    private fun initToolbar() {
        iv_back_tpsl.setOnClickListener {
            onBackPressed()
        }
        iv_center_tpsl.visibility = View.GONE
        tv_title_tpsl.visibility = View.VISIBLE
        tv_title_tpsl.text = "个人中心"
        iv_right_tpsl.visibility = View.GONE
        // Logout is offered only when Configs.source is "TPSLApp". For any other source, the
        // button stays hidden.
        tv_right_tpsl.visibility = if (Configs.source == "TPSLApp") View.VISIBLE else View.GONE
        tv_right_tpsl.text = "退出登录"
        tv_right_tpsl.setTextColor(Color.parseColor("#3A96FF"))
        tv_right_tpsl.setOnClickListener {
            showLogoutDialog()
        }

    }

    private fun showLogoutDialog() {
        if (isFinishing) {
            return
        }
        // Guards against stacking a second copy of the dialog on repeated taps. The logout dialog
        // is built once and then reused.
        if (logoutDialog != null && logoutDialog!!.isShowing) {
            return
        }
        if (logoutDialog == null) {
            logoutDialog = BaseSelectDialog.Builder()
                    .setContext(this@PersonalCenterActivity)
                    .setMessage("确定要退出当前账号吗？")
                    .setConfirmText("确定")
                    .setCancelText("取消")
                    .setOnConfirmListener {
                        logoutDialog!!.dismiss()
                        // Logout is announced as an app-local broadcast before this screen closes,
                        // so receivers elsewhere in the app do the actual sign-out.
                        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.evletix.life.tpsl.logout"))
                        finish()
                    }
                    .setOnCancelListener {
                        logoutDialog!!.dismiss()
                    }
                    .build()
        }
        logoutDialog?.setCancelable(false)
        logoutDialog?.setCanceledOnTouchOutside(false)
        logoutDialog?.show()
    }

    /**
     * Unlike the logout dialog, this one is set to null on confirm or cancel. It is therefore
     * rebuilt on each call, and its listener captures the certiType of that call.
     */
    private fun showDeleteConfirmDialog(certiType: Int) {
        if (isFinishing) {
            return
        }
        if (deleteConfirmDialog != null && deleteConfirmDialog!!.isShowing) {
            return
        }
        if (deleteConfirmDialog == null) {
            deleteConfirmDialog = BaseSelectDialog.Builder()
                    .setContext(this@PersonalCenterActivity)
                    .setMessage("清空之后，当前证件照片将被删除。确认要清空吗？")
                    .setConfirmText("确认")
                    .setCancelText("取消")
                    .setOnConfirmListener {
                        deleteConfirmDialog!!.dismiss()
                        deleteConfirmDialog = null
                        // Only sends the request; the outcome arrives in deletAgentCerti Succ or
                        // Fail.
                        presenter.deletAgentCerti(Configs.agentInfo.agentCode, Configs.agentInfo.agentType, certiType)
                    }
                    .setOnCancelListener {
                        deleteConfirmDialog!!.dismiss()
                        deleteConfirmDialog = null
                    }
                    .build()
        }
        deleteConfirmDialog?.setCancelable(false)
        deleteConfirmDialog?.setCanceledOnTouchOutside(false)
        deleteConfirmDialog?.show()
    }

    /**
     * If several entries share a type, the last one in certiInfos wins, because the loop
     * overwrites earlier matches. Entries of any other type are ignored. A null or empty list
     * leaves both sections null, so both get their empty state.
     */
    private fun updateView() {
        view_personal_center.visibility = View.VISIBLE
        tv_agent_name.text = respone.agentName
        tv_agent_code.text = "工号：${respone.agentCode}"
        var zyInfo: AgentCertiInfo? = null
        var idCardInfo: AgentCertiInfo? = null
        if (respone.certiInfos != null && !respone.certiInfos.isEmpty()) {
            respone.certiInfos.forEach {
                if (it.certiType == CertiType.Identity) {
                    idCardInfo = it
                } else if (it.certiType == CertiType.AgentQualificationCertificate) {
                    zyInfo = it
                }
            }
        }
        updateZyContent(zyInfo)
        updateIDCardContent(idCardInfo)
    }

    /**
     * The selected tab is disabled so a tap on it does nothing. Each tab method sets every tab and
     * panel view, so calling them in any order leaves one consistent state.
     */
    private fun selectZyTab() {
        tv_tab_certi_zy.isEnabled = false
        tv_tab_certi_zy.setTextColor(Color.parseColor("#000000"))
        view_tab_certi_zy_select.visibility = View.VISIBLE
        view_certi_zy.visibility = View.VISIBLE

        tv_tab_id_card.isEnabled = true
        tv_tab_id_card.setTextColor(Color.parseColor("#9E9E9E"))
        view_tab_id_card_select.visibility = View.INVISIBLE
        view_id_card.visibility = View.INVISIBLE
    }

    private fun selectIDCardTab() {
        tv_tab_certi_zy.isEnabled = true
        tv_tab_certi_zy.setTextColor(Color.parseColor("#9E9E9E"))
        view_tab_certi_zy_select.visibility = View.INVISIBLE
        view_certi_zy.visibility = View.GONE

        tv_tab_id_card.isEnabled = false
        tv_tab_id_card.setTextColor(Color.parseColor("#000000"))
        view_tab_id_card_select.visibility = View.VISIBLE
        view_id_card.visibility = View.VISIBLE
    }

    /**
     * There are three states. Null hides the whole section. Disabled shows the not-open tip.
     * Enabled shows the first file's picture, or the no-picture text. Every branch sets zyPicUrl,
     * so previewZyPic never sees a URL left over from an earlier response.
     */
    private fun updateZyContent(zyInfo: AgentCertiInfo?) {
        if (zyInfo == null) {
            tv_certi_zy_not_open_tip.visibility = View.GONE
            view_certi_zy_content.visibility = View.GONE
            zyPicUrl = null
            return
        }
        if (zyInfo!!.enable) {
            // Only the first file's URL is used for the zy certificate; any further entries are
            // ignored.
            zyPicUrl = if (zyInfo!!.fileInfos != null && !zyInfo!!.fileInfos.isEmpty()) {
                zyInfo!!.fileInfos[0].fileUrl
            } else {
                null
            }
            if (TextUtils.isEmpty(zyPicUrl)) {
                tv_certi_zy_no_pic.visibility = View.VISIBLE
                tv_certi_zy_pic.visibility = View.INVISIBLE
            } else {
                tv_certi_zy_no_pic.visibility = View.INVISIBLE
                tv_certi_zy_pic.visibility = View.VISIBLE
                Glide.with(this).load(zyPicUrl).into(tv_certi_zy_pic)
            }
            // The validity line follows the picture's visibility, so it is hidden whenever there
            // is no picture to go with it.
            tv_certi_zy_validity_period.visibility = tv_certi_zy_pic.visibility
            // A long-term certificate shows the fixed long-term text. Otherwise the end date is
            // shown, or "-" when the date is null.
            tv_certi_zy_validity_period.text = "证件有效期：${if (zyInfo!!.longEffective) "长期有效" else (zyInfo!!.effectiveEndDate ?: "-")}"
            // The expired warning appears on every load that reports it, including reloads after a
            // delete or an update.
            if (zyInfo!!.expired) {
                showMessage("你的展业证已过期，请更新")
            }
        } else {
            tv_certi_zy_not_open_tip.visibility = View.VISIBLE
            view_certi_zy_content.visibility = View.INVISIBLE
            zyPicUrl = null
        }
    }

    /**
     * Has the same three states as updateZyContent, except that a null section is made INVISIBLE
     * rather than GONE.
     */
    private fun updateIDCardContent(idCardInfo: AgentCertiInfo?) {
        if (idCardInfo == null) {
            tv_id_card_not_open_tip.visibility = View.INVISIBLE
            view_id_card_content.visibility = View.INVISIBLE
            idCardFileInfos = null
            return
        }
        if (idCardInfo!!.enable) {
            var picExist = idCardInfo.fileInfos != null && !idCardInfo.fileInfos.isEmpty()
            // A single entry with an empty URL marks the whole set as having no picture. A null or
            // empty list also counts as having no picture.
            if (idCardInfo.fileInfos != null && !idCardInfo.fileInfos.isEmpty()) {
                idCardInfo.fileInfos.forEach {
                    if (TextUtils.isEmpty(it.fileUrl)) {
                        picExist = false
                    }
                }
            }
            if (picExist) {
                // idCardFileInfos is kept only when every entry has a URL, so previewIDCardPic
                // works from the same list the pager shows.
                idCardFileInfos = idCardInfo!!.fileInfos
                tv_id_card_no_pic.visibility = View.INVISIBLE
                view_id_card_pic.visibility = View.VISIBLE
                idAdapter.setFileInfos(idCardInfo.fileInfos)
                // Resets to the first page after each reload, then sets the arrows directly for
                // position 0.
                vp_id_card_pic.currentItem = 0
                updateIdCardArrow(0)
            } else {
                idCardFileInfos = null
                tv_id_card_no_pic.visibility = View.VISIBLE
                view_id_card_pic.visibility = View.INVISIBLE
            }
            // The ID card validity line follows the pager's visibility.
            tv_id_card_validity_period.visibility = view_id_card_pic.visibility
            tv_id_card_validity_period.text = "证件有效期：${if (idCardInfo!!.longEffective) "长期有效" else (idCardInfo!!.effectiveEndDate ?: "-")}"
            if (idCardInfo!!.expired) {
                showMessage("你的身份证已过期，请更新")
            }
        } else {
            tv_id_card_not_open_tip.visibility = View.VISIBLE
            view_id_card_content.visibility = View.INVISIBLE
            idCardFileInfos = null
        }
    }

    /**
     * Arrows depend on the adapter count. With 3 pages, position 0 shows only the right arrow,
     * position 2 shows only the left, and position 1 shows both. With 1 page, both stay hidden.
     */
    private fun updateIdCardArrow(position: Int) {
        if (idAdapter.count <= 0) {
            iv_id_card_arrow_left.visibility = View.INVISIBLE
            iv_id_card_arrow_right.visibility = View.INVISIBLE
        } else if (position == 0) {
            iv_id_card_arrow_left.visibility = View.INVISIBLE
            iv_id_card_arrow_right.visibility = if (idAdapter.count > 1) View.VISIBLE else View.INVISIBLE
        } else if (position == idAdapter.count - 1) {
            iv_id_card_arrow_left.visibility = View.VISIBLE
            iv_id_card_arrow_right.visibility = View.INVISIBLE
        } else {
            iv_id_card_arrow_left.visibility = View.VISIBLE
            iv_id_card_arrow_right.visibility = View.VISIBLE
        }
    }

    /**
     * Passes a one-item list, because the zy section never previews more than its first picture.
     */
    private fun previewZyPic() {
        if (TextUtils.isEmpty(zyPicUrl)) {
            return
        }
        val urls = ArrayList<String>()
        urls.add(zyPicUrl!!)
        val intent = Intent(this, PicturePreviewActivity::class.java)
        intent.putStringArrayListExtra("preview_pics", urls)
        startActivity(intent)
    }

    /**
     * Entries without a URL are skipped. If none are left, nothing opens.
     */
    private fun previewIDCardPic() {
        if (idCardFileInfos == null || idCardFileInfos!!.isEmpty()) {
            return
        }
        val fileUrls = ArrayList<String>()
        idCardFileInfos?.forEach {
            if (!TextUtils.isEmpty(it.fileUrl)) fileUrls.add(it.fileUrl)
        }
        if (fileUrls.isEmpty()) {
            return
        }
        val intent = Intent(this, PicturePreviewActivity::class.java)
        intent.putStringArrayListExtra("preview_pics", fileUrls)
        startActivity(intent)
    }

    /**
     * Returns the code of the first certiInfos entry with type 909. It returns null when there is
     * no such entry or the list is null or empty. This is the value sent as "id_num" by the zy
     * update button.
     */
    private fun getZyCertiCode(): String? {
        if (respone.certiInfos != null && !respone.certiInfos.isEmpty()) {
            respone.certiInfos.forEach {
                if (it.certiType == 909) {
                    return it.certiCode
                }
            }
        }
        return null
    }

    /**
     * Works the same way as getZyCertiCode, but matches type 1 for the ID card update button.
     */
    private fun getIdCardCode(): String? {
        if (respone.certiInfos != null && !respone.certiInfos.isEmpty()) {
            respone.certiInfos.forEach {
                if (it.certiType == 1) {
                    return it.certiCode
                }
            }
        }
        return null
    }

    /**
     * Loads both certificate types for the agent in Configs.agentInfo. The last argument, null, is
     * sent unchanged. The result comes back through getAgentCertiInfoFromTpsl Succ or Fail.
     */
    private fun requestData() {
        presenter.getAgentCertiInfoFromTpsl(Configs.agentInfo.agentCode, Configs.agentInfo.agentType, null)
    }

    /**
     * Subscribes to every event type and delivers on the main thread. Anything other than the
     * exact string "update_certi_photo_succ" is ignored.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun receive(evnet: Any) {       // 更新证件照成功
        if (evnet is String && evnet == "update_certi_photo_succ") {
            requestData()
        }
    }
}
