/*
 * Loads and shows the check result for one contract inside RectifyActivity. onAttach takes the
 * contract number and the video callback from the host. onViewCreated builds the list and then
 * asks the presenter for the result, which answers through loadCheckResultSucc or
 * loadCheckResultFail. On success the video links go to the activity and the check points go to
 * the adapter. The host must be a RectifyActivity, because onAttach casts to it.
 */
package com.evletix.life.tpsl_sdk.rectify.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPFragment
import com.evletix.life.tpsl_sdk.rectify.RectifyActivity
import com.evletix.life.tpsl_sdk.rectify.adapter.RectifyCheckResultAdapter
import com.evletix.life.tpsl_sdk.rectify.adapter.RectifyCheckResultDecoration
import com.evletix.life.tpsl_sdk.rectify.fragment.contract.RectifyCheckResultContract
import com.evletix.life.tpsl_sdk.rectify.fragment.contract.RectifyCheckResultPresenter
import com.evletix.life.tpsl_sdk.service.model.CheckResult

import kotlinx.android.synthetic.main.layout_preview_result_fragment_tpsl.*

class RectifyCheckResultFragment : BaseMVPFragment<RectifyCheckResultContract.IRectifyCheckResultView,
        RectifyCheckResultContract.IRectifyCheckResultPresenter>(), RectifyCheckResultContract.IRectifyCheckResultView {
    private lateinit var adapter: RectifyCheckResultAdapter
    private lateinit var contNo: String
    private var checkResult: CheckResult? = null
    // Set to the host in onAttach; loadCheckResultSucc calls it without a null check.
    private lateinit var callback: OnVideoCallback


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        with(activity as RectifyActivity) {
            callback = this
            this@RectifyCheckResultFragment.contNo = this.contNo
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_preview_result_fragment_tpsl, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWidget()
        // initWidget runs first so the adapter exists before any result can arrive.
        presenter.loadCheckResult(contNo)
    }

    private fun initWidget() {
        adapter = RectifyCheckResultAdapter(context!!)
        rv_tpsl.adapter = adapter
        rv_tpsl.layoutManager = LinearLayoutManager(context)
        rv_tpsl.addItemDecoration(RectifyCheckResultDecoration(context!!, adapter))
    }

    override fun onVisible() {

    }

    override fun onInvisible() {

    }

    override fun createPresenter(): RectifyCheckResultContract.IRectifyCheckResultPresenter {
        return RectifyCheckResultPresenter(context!!)
    }

    override fun loadCheckResultSucc(checkResult: CheckResult) {
        this.checkResult = checkResult
        // The host is told about the video before the list is filled, and both links may be null
        // according to the callback signature.
        callback.onVideoPlay(checkResult.videoUrl, checkResult.thumbnailUrl)
        adapter.setCheckResult(checkResult.qcPoint)
    }

    override fun loadCheckResultFail(message: String) {
        // Skips the toast when the fragment is detached and has no context.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    interface OnVideoCallback {
        fun onVideoPlay(videoUrl: String?, thumbnailUrl: String?)
    }
}
