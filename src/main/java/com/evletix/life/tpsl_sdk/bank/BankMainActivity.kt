/*
 * Home screen of the bank module: a toolbar with a back button and a fixed text title, plus three
 * tiles, each opening its own activity. The tiles open a new record, a rectify query and an
 * inspect query. On create it requests a long list of permissions; granting does nothing further
 * and denying finishes the screen. onDestroy calls Statistics.logout after the base teardown.
 */
package com.evletix.life.tpsl_sdk.bank

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.inspect.BankInspectQueryActivity
import com.evletix.life.tpsl_sdk.bank.record.BankRecordActivity
import com.evletix.life.tpsl_sdk.bank.rectify.BankRectifyQueryActivity
import com.evletix.life.tpsl_sdk.base.BaseActivity
import com.evletix.life.tpsl_sdk.beidou.Statistics
import com.evletix.life.tpsl_sdk.permissiondispatcher.CheckPermission
import com.evletix.life.tpsl_sdk.permissiondispatcher.PermissionItem
import com.evletix.life.tpsl_sdk.permissiondispatcher.PermissionListener

class BankMainActivity : BaseActivity() {


    /**
     * All entries are checked as one PermissionItem. The list mixes install-time permissions such
     * as INTERNET with runtime ones such as CAMERA, RECORD_AUDIO and location.
     */
    private val PERMISSIONS = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    )

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_main_tpsl)

        // initWidget runs before requestPermissions, so the tile listeners are already set while
        // the permission check is pending.
        initWidget()
        requestPermissions()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on each destroy of this activity, after the base class teardown.
        Statistics.logout()
    }

    private fun initWidget() {

        initToolbar()

        // Each tile starts its activity on top of this one without finishing it, so back from
        // those screens returns here.
        findViewById<RelativeLayout>(R.id.view_new_record).setOnClickListener {

            startActivity(Intent(this, BankRecordActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.view_rectify).setOnClickListener {

            startActivity(Intent(this, BankRectifyQueryActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.view_inspect).setOnClickListener {

            startActivity(Intent(this, BankInspectQueryActivity::class.java))
        }
    }

    private fun initToolbar() {

        // Back delegates to onBackPressed, the same path as the system back key.
        findViewById<ImageView>(R.id.iv_back_tpsl).setOnClickListener {
            onBackPressed()
        }
        // The centre and right icons are hidden and a text title is shown in their place.
        findViewById<ImageView>(R.id.iv_center_tpsl).visibility = View.GONE

        val tvTitle = findViewById<TextView>(R.id.tv_title_tpsl)
        tvTitle.visibility = View.VISIBLE
        tvTitle.text = "示例保险智能双录"

        findViewById<ImageView>(R.id.iv_right_tpsl).visibility = View.GONE

    }

    private fun requestPermissions() {

        val permissionItem = PermissionItem(*PERMISSIONS).needGotoSetting(true)

        CheckPermission.instance(this).check(permissionItem, object : PermissionListener {
            // Empty, because the screen is already usable once the widgets are set.
            override fun permissionGranted() {

            }

            // Denial of the request finishes the screen, so onDestroy and Statistics.logout
            // follow.
            override fun permissionDenied() {
                finish()
            }
        })


    }
}
