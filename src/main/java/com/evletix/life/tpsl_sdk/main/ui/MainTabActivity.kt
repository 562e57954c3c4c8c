/*
 * Hosts the SDK's main tab screen. On creation it registers for a local logout broadcast, builds
 * the toolbar and a three-tab ViewPager with a sliding indicator, then requests a fixed permission
 * set. Only when those permissions are granted does it ask the presenter to check the agent's
 * certificate state. The presenter answers through checkAgentCertiInfoStateSucc or
 * checkAgentCertiInfoStateFail, and a non-zero status opens a dialog that routes to the ID photo
 * update or the personal center. The indicator's position comes from tabWidth, measured after
 * layout, and from currentPosition, which tracks the selected page.
 */
package com.evletix.life.tpsl_sdk.main.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.beidou.Statistics
import com.evletix.life.tpsl_sdk.dialog.BaseSelectDialog
import com.evletix.life.tpsl_sdk.main.adapter.MainTabAdapter
import com.evletix.life.tpsl_sdk.main.contract.IMainTabPresenter
import com.evletix.life.tpsl_sdk.main.contract.IMainTabView
import com.evletix.life.tpsl_sdk.main.contract.MainTabPresenter
import com.evletix.life.tpsl_sdk.permissiondispatcher.CheckPermission
import com.evletix.life.tpsl_sdk.permissiondispatcher.PermissionItem
import com.evletix.life.tpsl_sdk.permissiondispatcher.PermissionListener
import com.evletix.life.tpsl_sdk.personalcenter.PersonalCenterActivity
import com.evletix.life.tpsl_sdk.personalcenter.UpdateIDPhotoActivity
import com.evletix.life.tpsl_sdk.personalcenter.service.model.CheckAgentCertiInfoStateModel
import com.evletix.life.tpsl_sdk.task.query.TaskQueryActivity
import com.evletix.life.tpsl_sdk.trial.TrialActivity
import com.evletix.life.tpsl_sdk.utils.CertiType
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class MainTabActivity : BaseMVPActivity<IMainTabView, IMainTabPresenter>(), IMainTabView {

    /**
     * 权限数组
     */
    private val PERMISSIONS = arrayOf(
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.READ_PHONE_STATE",
        "android.permission.ACCESS_WIFI_STATE",
        "android.permission.CHANGE_WIFI_STATE",
        "android.permission.CAMERA",
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.RECORD_AUDIO",
        "android.permission.MODIFY_AUDIO_SETTINGS",
        "android.permission.ACCESS_NOTIFICATION_POLICY",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    )
    private lateinit var adapter: MainTabAdapter
    /**
     * Starting index for the tab-click indicator animation; onPageSelected keeps it in step with
     * the pager.
     */
    private var currentPosition = 0
    /**
     * Stays 0 until the post in initViewPager runs after layout, so any offset computed before
     * then is 0.
     */
    private var tabWidth: Float = 0F
    private lateinit var tabList: ArrayList<BoldTextView>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_main_activity_tpsl)
        // Registered before any other setup and removed in onDestroy, so a logout broadcast can
        // close this screen at any point in its life.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver,
            IntentFilter("com.evletix.life.tpsl.logout")
        )
        initWidget()
        // Runs after initWidget, so the certificate check, and any dialog it raises, happens once
        // the views already exist.
        requestPermissions()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        Statistics.logout()
        super.onDestroy()
    }

    override fun createPresenter(): IMainTabPresenter {
        return MainTabPresenter(this)
    }

    override fun checkAgentCertiInfoStateSucc(model: CheckAgentCertiInfoStateModel) {
        // A status of 0 means nothing to report. Any other value shows the dialog, but the confirm
        // button only navigates for states 1, 2 and 4.
        if (model.status == 0) {
            return
        }
        showUpdateDialog(
            certiType = if (model.certis != null && model.certis.isNotEmpty()) {
                model.certis[0].certiType
            } else {
                -1
            }, state = model.status, msg = model.message
        )
    }

    override fun checkAgentCertiInfoStateFail(message: String) {
    }

    /**
     * Built lazily on the first call and reused on later calls.
     */
    private var updateDialog: BaseSelectDialog? = null
    private fun showUpdateDialog(certiType: Int, state: Int, msg: String?) {
        if (isFinishing) {
            return
        }
        // Returns early so that a second result cannot stack another dialog over one already on
        // screen.
        if (updateDialog != null && updateDialog!!.isShowing) {
            return
        }
        // Because the dialog is built only once, the confirm listener keeps the certiType and
        // state from the first call; later calls reshow it with those values.
        if (updateDialog == null) {
            updateDialog = BaseSelectDialog.Builder().setContext(this)
                .setMessage(msg ?: "你的证件信息有变更")
                .setConfirmText("去处理")
                .showCancel(false)
                .setOnConfirmListener {
                    updateDialog!!.dismiss()
                    // State 1 goes to the ID photo update, states 2 and 4 go to the personal
                    // center, and any other non-zero state only dismisses the dialog.
                    if (state == 1) {
                        gotoUpdateIDPhoto(certiType)
                    } else if (state == 2) {
                        gotoPersonalCenter(certiType)
                    } else if (state == 4) {
                        gotoPersonalCenter(certiType)
                    }
                }
                .setOnCancelListener {
                    updateDialog!!.dismiss()
                }
                .build()
        }
        // With cancel hidden and both back and outside touches disabled, the confirm button is the
        // only way to close the dialog.
        updateDialog?.setCancelable(false)
        updateDialog?.setCanceledOnTouchOutside(false)
        updateDialog?.show()
    }


    private fun gotoUpdateIDPhoto(certiType: Int) {
        val intent = Intent(this, UpdateIDPhotoActivity::class.java)
        // True only when the type equals CertiType.Identity, so the fallback value -1 passes false
        // unless Identity happens to equal -1.
        intent.putExtra("is_id_card", certiType == CertiType.Identity) //是否是身份证信息
        intent.putExtra("agent_code", Configs.agentInfo.agentCode)
        intent.putExtra("agent_name", Configs.agentInfo.name)
        intent.putExtra("id_num", "")
        intent.putExtra("from", 1) //从主tab页过来
        startActivity(intent)
    }

    private fun gotoPersonalCenter(certiType: Int) {
        val intent = Intent(this, PersonalCenterActivity::class.java)
        intent.putExtra("is_id_card", certiType == CertiType.Identity) //是否是身份证信息
        startActivity(intent)
    }

    private fun initWidget() {
        initToolbar()
        initViewPager()
        findViewById<RelativeLayout>(R.id.rl_trial_tpsl).setOnClickListener {
            startActivity(Intent(this, TrialActivity::class.java))
        }
    }

    private fun initToolbar() {
        findViewById<ImageView>(R.id.iv_back_tpsl).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.iv_center_tpsl).visibility = View.GONE
        findViewById<TextView>(R.id.tv_title_tpsl).apply {
            visibility = View.VISIBLE
            text = "智能双录"
        }
        findViewById<ImageView>(R.id.iv_right_tpsl).apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.icon_personal_center_tpsl)
            setOnClickListener {
                startActivity(Intent(this@MainTabActivity, PersonalCenterActivity::class.java))
            }
            this.layoutParams.height = DisplayUtils.dip2px(applicationContext, 40f)
            this.layoutParams.width = DisplayUtils.dip2px(applicationContext, 40f)
            setPadding(0, 0, DisplayUtils.dip2px(applicationContext, 10f), 0)
        }
        findViewById<ImageView>(R.id.iv_right2_tpsl).apply {
            // This second right-hand icon, which opens task query, is visible only when
            // Configs.source is "TPSLApp".
            visibility = if (Configs.source == "TPSLApp") View.VISIBLE else View.GONE
            setImageResource(R.drawable.icon_add_task_tpsl)
            setOnClickListener {
                startActivity(Intent(this@MainTabActivity, TaskQueryActivity::class.java))
            }
        }
    }

    private fun initViewPager() {
        // Deferred with post until the tab has been laid out, so its width is real. The indicator
        // then starts at the centre of the first tab, half a tab width in.
        findViewById<BoldTextView>(R.id.tv_pending_tpsl).post {
            tabWidth =
                findViewById<BoldTextView>(R.id.tv_pending_tpsl).width.toFloat()
            findViewById<IndicatorView>(R.id.indicator_tpsl).setOffset(tabWidth / 2)
        }
        adapter = MainTabAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.vp_tpsl).adapter = adapter
        findViewById<ViewPager>(R.id.vp_tpsl).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Log.d("base_fragment", "viewpager scroll idle time = ${System.currentTimeMillis()}")
                } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    Log.d("base_fragment", "viewpager scroll setting time = ${System.currentTimeMillis()}")
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                Log.d("maintab_activity", "position = $position, offset = $positionOffset")
                // Assumes equal tab widths, with centres at odd multiples of half a width. For
                // tabWidth 300, position 1 and offset 0.5: 150*3 + 300*0.5 = 600, halfway between
                // the centres of tabs 1 and 2 (450 and 750).
                val offset = (tabWidth / 2) * (position * 2 + 1) + tabWidth * positionOffset
                findViewById<IndicatorView>(R.id.indicator_tpsl).setOffset(offset)
            }

            override fun onPageSelected(position: Int) {
                currentPosition = position
                // Marks as selected only the tab whose index in tabList matches the page, so
                // swipes and tab clicks leave the same single tab selected.
                tabList.forEach { it.isSelected = position == tabList.indexOf(it) }
            }

        })
        // The list order sets each tab's index, which must match the page order in MainTabAdapter
        // for clicks and swipes to agree.
        tabList = arrayListOf(
            findViewById(R.id.tv_pending_tpsl),
            findViewById(R.id.tv_inspecting_tpsl),
            findViewById(R.id.tv_finished_tpsl)
        )
        tabList.forEach {
            it.setOnClickListener { _ ->
                val pos = tabList.indexOf(it)
                // Animates from the current tab's centre to the clicked tab's centre. For example,
                // with tabWidth 300, a click from tab 0 to tab 2 moves it from 150 to 750.
                findViewById<IndicatorView>(R.id.indicator_tpsl).setAnimation(
                    (tabWidth / 2) * (currentPosition * 2 + 1),
                    (tabWidth / 2) * (pos * 2 + 1)
                )
                // Jumps to the page without smooth scrolling, so the indicator animation supplies
                // the visible movement. onPageSelected then updates currentPosition.
                findViewById<ViewPager>(R.id.vp_tpsl).setCurrentItem(pos, false)
                tabList.forEach { tab ->
                    tab.isSelected = pos == tabList.indexOf(tab)
                }
            }
        }
        // Matches the pager's initial page 0 before any page change event has fired.
        tabList[0].isSelected = true
        // Set to 3, which covers all pages, so every tab's fragment stays alive while the user
        // switches between tabs.
        findViewById<ViewPager>(R.id.vp_tpsl).offscreenPageLimit = tabList.size
    }

    private fun requestPermissions() {
        val permissionItem =
            PermissionItem(*PERMISSIONS)
                .needGotoSetting(true)
        CheckPermission.instance(this).check(permissionItem, object : PermissionListener {
            // The certificate check starts only from this callback, never on its own.
            override fun permissionGranted() {
                //拥有双录所需权限后，检测证件信息
                presenter.checkAgentCertiInfoState(
                    Configs.agentInfo.agentCode,
                    Configs.agentInfo.agentType
                )
            }

            override fun permissionDenied() {
                // Closes the screen, so without the permissions the tabs are never usable.
                finish()
            }
        })
    }

    /**
     * 广播接收器
     */
    private val receiver = object : BroadcastReceiver() {
        // A null intent is ignored, and the logout action is the only one that does anything: it
        // finishes the activity.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "com.evletix.life.tpsl.logout" -> {
                    finish()
                }
            }
        }
    }
}
