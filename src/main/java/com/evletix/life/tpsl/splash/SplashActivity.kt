/*
 * Entry screen that reads four query parameters from the launching URI, asks for storage and
 * phone-state permissions, and on grant hands those values to MainActivity. The grant callback
 * calls sendBaseEmptyMessage(0, 1000L), and handleBaseMessage then starts MainActivity in a
 * cleared task and finishes this screen; denial only finishes it. A local broadcast with action
 * action_close_page_splash can also close the screen. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.evletix.life.tpsl.splash

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Message

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evletix.life.tpsl.R
import com.evletix.life.tpsl.main.MainActivity
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.permissiondispatcher.CheckPermission
import com.evletix.life.tpsl_sdk.permissiondispatcher.PermissionItem
import com.evletix.life.tpsl_sdk.permissiondispatcher.PermissionListener

class SplashActivity : BaseMVPActivity<ISplashView, ISplashPresenter>(), ISplashView {


    /**
     * These are query parameters from the launching URI. Each stays null when the intent has no
     * data or lacks that parameter, and is forwarded unchanged as an extra.
     */
    private var authCode: String? = null

    private var outerDataSource: String? = null
    private var busiNums: String? = null
    private var recordStatus:String? = null

    private val PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    )

    /**
     * Finishes the screen on action_close_page_splash; a null intent or any other action is
     * ignored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            if ("action_close_page_splash" == intent.action) {
                close()
            }
        }
    }


    override fun createPresenter(): ISplashPresenter = SplashPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        val filter = IntentFilter("action_close_page_splash")
        // Paired with the unregister in onDestroy; a receiver left registered would keep this
        // finished activity reachable.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        this.authCode = intent.data?.getQueryParameter("authCode")
        this.outerDataSource = intent.data?.getQueryParameter("outerDataSource")
        this.busiNums=intent.data?.getQueryParameter("busiNums")
        this.recordStatus=intent.data?.getQueryParameter("recordStatus")

        // createBaseHandler runs before requestPermissions, so the handler is set up before the
        // grant callback calls sendBaseEmptyMessage.
        createBaseHandler()
        requestPermissions()

    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    /**
     * msg is not read, so any message delivered here launches MainActivity. Extras are renamed,
     * for example authCode becomes intent_auto_code. NEW_TASK with CLEAR_TASK removes this splash
     * and any older activities from the task, so back does not return here.
     */
    override fun handleBaseMessage(msg: Message?) {

        val intent = Intent(this, MainActivity::class.java)

        intent.putExtra("intent_auto_code", authCode)
        intent.putExtra("outer_data_source", outerDataSource)
        intent.putExtra("busiNums",busiNums)
        intent.putExtra("record_Status",recordStatus)

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * On denial the screen finishes without ever opening MainActivity.
     */
    private fun requestPermissions() {

        val permissionItem = PermissionItem(*PERMISSIONS).needGotoSetting(true)

        CheckPermission.instance(this).check(permissionItem, object : PermissionListener {
            override fun permissionGranted() {
                sendBaseEmptyMessage(0, 1000L)
            }

            override fun permissionDenied() {
                finish()
            }
        })
    }

    private fun close() {
        finish()
    }

}
