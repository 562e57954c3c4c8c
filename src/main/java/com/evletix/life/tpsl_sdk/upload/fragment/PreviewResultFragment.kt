/*
 * Shows the recording preview results in a RecyclerView, taking the list and three flags from the
 * host UploadActivity in onAttach and building the adapter in onViewCreated. Between onCreate and
 * onDestroy it also listens on the default EventBus. On a start_upload message it hands the list
 * to the adapter again with false as the second argument. Replay requests go to the host through
 * OnReplayListener.
 */
package com.evletix.life.tpsl_sdk.upload.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseFragment
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.upload.UploadActivity
import com.evletix.life.tpsl_sdk.upload.adapter.PreviewResultAdapter
import com.evletix.life.tpsl_sdk.upload.adapter.PreviewResultDecoration

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal class PreviewResultFragment : BaseFragment() {

    private lateinit var previewResultList: ArrayList<PreviewResult>
    private lateinit var adapter: PreviewResultAdapter
    private lateinit var onReplayListener: OnReplayListener
    private var isOtherDevice: Boolean = false
    private var isSelfRead: Boolean = false
    private var isVideoNotFound: Boolean = false


    /**
     * The cast requires an UploadActivity host. The flags are copied at attach time, while the
     * list field refers to the same list object the activity holds.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        (activity as UploadActivity).run {
            this@PreviewResultFragment.previewResultList = previewResultList
            this@PreviewResultFragment.isOtherDevice = isOtherDevice
            this@PreviewResultFragment.isSelfRead = isSelfRead
            this@PreviewResultFragment.isVideoNotFound = isVideoNotFound
            onReplayListener = activity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_preview_result_fragment_tpsl, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWidget()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isRegistered check keeps a repeated registration of this instance from reaching
        // EventBus, which rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun receive(message: String) {
        when (message) {
            "start_upload" -> adapter.setPreviewResultList(previewResultList, false)
        }
    }

    private fun initWidget() {
        // The three flags go into the adapter and also decide below whether the list is emptied.
        adapter = PreviewResultAdapter(this.context!!, isOtherDevice, isSelfRead, isVideoNotFound)
        requireView().findViewById<RecyclerView>(R.id.rv_tpsl).run {
            adapter = this@PreviewResultFragment.adapter
            layoutManager = LinearLayoutManager(context!!)
            addItemDecoration(PreviewResultDecoration(context, this@PreviewResultFragment.adapter))
        }

        adapter.run {
            // results are not shown when the video is missing, was recorded on another device or was self-read
            if (isVideoNotFound || isOtherDevice || isSelfRead) {
                // Any one flag being set is enough, and the adapter then starts with an empty
                // list.
                previewResultList = ArrayList()
            }
            setPreviewResultList(previewResultList)
            setOnReplayListener(onReplayListener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration in onCreate, so the bus keeps no reference to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this)
    }

    override fun onVisible() {
    }

    override fun onInvisible() {
    }

    /**
     * The host activity implements this. It is passed to the adapter, and the replay time stamp it
     * carries is an Int.
     */
    interface OnReplayListener {
        fun onReplay(timeStamp: Int)
    }
}
