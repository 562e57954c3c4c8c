/*
 * Fragment counterpart of the MVP activity base. A presenter is created and attached in onCreate,
 * detached whenever the view is destroyed, and replaced by a fresh one when a view is created
 * after that. The loading dialog is built once and cleared on hide, as in the activity base.
 */
package com.evletix.life.tpsl_sdk.base

import android.os.Bundle
import android.view.View
import com.evletix.life.tpsl_sdk.dialog.LoadingDialog

abstract class BaseMVPFragment<V : BaseView, P : BasePresenter<V>> : BaseFragment(), BaseView {

    protected lateinit var presenter: P

    private var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
        presenter.attach(this as V)
    }

    /**
     * Set by onDestroyView and read by onViewCreated; it starts false, so the first view keeps the
     * presenter made in onCreate.
     */
    private var viewDestroyed = false

    /**
     * The presenter is created in onCreate, which does not run again when only the view is
     * recreated, and detach() ended the old presenter's job for good, so it is created anew.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (viewDestroyed) {
            presenter = createPresenter()
            presenter.attach(this as V)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detach()
        viewDestroyed = true
    }

    abstract fun createPresenter(): P

    override fun showLoading(tip: String, cancelable: Boolean, onDismiss: (() -> Unit)) {
        if (loadingDialog == null) {
            // context!! requires the fragment to be attached when showLoading is called, and
            // throws otherwise.
            loadingDialog = LoadingDialog.Builder().setContext(context!!).setTips(tip).build()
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
