/*
 * Base dialog that inflates a subclass layout and then writes its position, size, gravity and
 * animation fields to the window. Subclasses may change those fields in their constructor or in
 * initView, because initView runs after setContentView and before the attributes are written.
 */
package com.evletix.life.tpsl_sdk.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.evletix.life.tpsl_sdk.R

abstract class BaseDialog(private val _context: Context) : Dialog(_context, R.style.default_dialog) {

    protected var x = 0
    protected var y = 0
    protected var width = WindowManager.LayoutParams.WRAP_CONTENT
    protected var height = WindowManager.LayoutParams.WRAP_CONTENT
    protected var gravity = Gravity.CENTER
    protected var anim = R.style.anim_default_dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        setProperty()
    }

    abstract fun getLayoutResId(): Int
    abstract fun initView()

    private fun setProperty() {
        initView()
        // Safe calls skip the attribute update when the dialog has no window.
        val params = window?.attributes
        params?.gravity = gravity
        params?.width = width
        params?.height = height
        params?.x = x
        params?.y = y
        window?.attributes = params

        window?.setWindowAnimations(anim)
    }

}
