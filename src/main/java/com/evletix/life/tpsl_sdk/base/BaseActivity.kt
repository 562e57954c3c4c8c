/*
 * Base screen that sets orientation, theme and window styling before the framework creates the
 * activity, and offers a toast helper and an optional message handler. Subclasses override
 * getOrientation, createTheme and setStatusBarColor. Portrait screens get a coloured status bar
 * with content laid out beneath it, and other orientations go fullscreen with no title. The send
 * and remove helpers do nothing until createBaseHandler is called.
 */
package com.evletix.life.tpsl_sdk.base

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.statusbar.StatusBarFontHelper
import java.lang.ref.WeakReference

abstract class BaseActivity:AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation, theme and window features are set before super.onCreate so they are in
        // place before any content is inflated, and requestWindowFeature must run before content
        // is added.
        requestedOrientation=getOrientation()
        setTheme(createTheme())

        if (getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setWindowProperty()
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        super.onCreate(savedInstanceState)
    }

    private fun setWindowProperty() {
        StatusBarFontHelper.setStatusBarMode(window, true)
        // These layout flags let content extend under the status bar while keeping insets stable,
        // and clearing the translucent flag while adding the system-bar-background flag is what
        // lets statusBarColor take effect.
        window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = setStatusBarColor()
    }

    open fun createTheme(): Int {
        return R.style.AppTheme_tpsl
    }

    @ColorInt
    open fun setStatusBarColor(): Int {
        return resources.getColor(R.color.default_background_tpsl)
    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * 横竖屏设置
     *
     * @return 0横屏,1竖屏
     */
    open fun getOrientation(): Int {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Stays null until createBaseHandler runs, so a subclass that never calls it receives no
     * messages.
     */
    private var baseHandler: BaseHandler? = null

    /**
     * Holds the activity only weakly, so a queued or delayed message does not keep a destroyed
     * activity in memory, and it drops messages while the activity is finishing; the no-argument
     * Handler binds to the looper of the thread that creates it.
     */
    protected class BaseHandler(activity: BaseActivity) : Handler() {
        var mActivityReference: WeakReference<BaseActivity> = WeakReference(activity)


        override fun handleMessage(msg: Message) {
            val activity = mActivityReference.get()
            if (activity != null && !activity.isFinishing) {
                activity.handleBaseMessage(msg)
            }
        }
    }

    /**
     * 处理BaseActivity的消息
     *
     * @param msg 消息
     */
    protected open fun handleBaseMessage(msg: Message?) {}


    /**
     * Repeated calls keep the first handler, so messages already queued on it survive.
     */
    protected fun createBaseHandler() {
        if (baseHandler != null) {
            return
        }
        baseHandler = BaseHandler(this)
    }

    protected fun sendBaseMessage(msg: Message?, delayMillis: Long) {
        if (baseHandler != null && msg != null) {
            // A delay of zero or less, for example 0 or -5, sends at once; otherwise the message
            // is queued with that delay.
            if (delayMillis <= 0) {
                baseHandler!!.sendMessage(msg)
            } else {
                baseHandler!!.sendMessageDelayed(msg, delayMillis)
            }
        }
    }

    /**
     * 发送消息
     *
     * @param what        消息id
     * @param delayMillis 多少毫秒后发送
     */
    protected fun sendBaseEmptyMessage(what: Int, delayMillis: Long) {
        if (baseHandler == null) {
            return
        }
        if (delayMillis <= 0) {
            baseHandler!!.sendEmptyMessage(what)
        } else {
            baseHandler!!.sendEmptyMessageDelayed(what, delayMillis)
        }
    }

    /**
     * 移除消息
     *
     * @param what 消息id
     */
    protected fun removeBaseMessages(what: Int) {
        if (baseHandler == null) {
            return
        }
        baseHandler!!.removeMessages(what)
    }

    /**
     * 移除消息
     *
     * @param msgId 消息id
     */
    protected fun removeBaseMessage(msgId: Int) {
        if (baseHandler == null) {
            return
        }
        baseHandler!!.removeMessages(msgId)
    }
}
