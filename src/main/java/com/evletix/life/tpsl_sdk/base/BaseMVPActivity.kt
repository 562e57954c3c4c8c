/*
 * Activity base that builds a presenter after the base window setup, attaches itself as the
 * presenter's view, detaches on destroy, and shows or hides one loading dialog.
 */
package com.evletix.life.tpsl_sdk.base

import android.os.Bundle
import com.evletix.life.tpsl_sdk.dialog.LoadingDialog

abstract class BaseMVPActivity<V : BaseView, P : BasePresenter<V>> : BaseActivity(), BaseView {

    lateinit var presenter: P
        protected set

    private var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
        presenter.attach(this as V)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    abstract fun createPresenter(): P

    override fun showLoading(tip: String, cancelable: Boolean, onDismiss: (() -> Unit)) {
        // The dialog is built once with the first tip, and a later tip is ignored until
        // hideLoading clears the instance; each call also replaces the dismiss callback.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.Builder().setContext(this).setTips(tip).build()
        }
        loadingDialog?.apply {
            setCanceledOnTouchOutside(false)
            setCancelable(cancelable)
            setOnDismissListener { onDismiss.invoke() }
            show()
        }
    }

    override fun hideLoading() {
        try {
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog?.dismiss()
            }
            loadingDialog = null
        } catch (e: Exception) {

        }
    }


}
