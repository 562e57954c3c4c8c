/*
 * Renders the preview-check results as a scrolling list. When results exist, it shows a header
 * that summarises failures, then one row per result, then a footer. When the list is empty, it
 * shows a single placeholder row whose layout is picked from the constructor flags.
 * setPreviewResultList supplies the data and the replay flag and refreshes every row.
 * getItemViewType, getItemCount and onBindViewHolder share one position scheme, in which the
 * header takes position 0. Replay clicks are forwarded to the listener with the result's
 * timeStamp.
 */
package com.evletix.life.tpsl_sdk.upload.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.FooterHolder
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.upload.fragment.PreviewResultFragment

/**
 *@description 当前类是预检结果的滚动列表的适配器
 */
internal class PreviewResultAdapter(
    private val context: Context,
    private val isOtherDevice: Boolean = false,
    private val isSelfRead: Boolean = false,
    private val isVideoNotFound: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes returned by getItemViewType. PreviewResultDecoration also reads TYPE_ITEM
     * and TYPE_FOOTER from here to choose row spacing.
     */
    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_ITEM = 2
        const val TYPE_FOOTER = 3
        const val TYPE_SELF_READ = 4
        const val TYPE_OTHER_DEVICE = 5
        const val TYPE_VIDEO_NOT_FOUND = 6
    }

    /**
     * Stays null until setPreviewResultList is called. While it is null, getItemCount reports zero
     * rows, so the non-null assertions in the other methods are only reached after data has been
     * set.
     */
    private var previewResultList: ArrayList<PreviewResult>? = null
    /**
     * Must be set through setOnReplayListener before a replay area is clicked while canReplay is
     * true, because the click handler calls it directly.
     */
    private lateinit var onReplayListener: PreviewResultFragment.OnReplayListener

    /**
     * Shared by every ItemHolder. It decides both the click state drawn on the replay views and
     * whether onBindViewHolder attaches a click listener.
     */
    private var canReplay = true

    fun setOnReplayListener(listener: PreviewResultFragment.OnReplayListener) {
        this.onReplayListener = listener
    }

    fun setPreviewResultList(
        list: ArrayList<PreviewResult>,
        canReplay: Boolean = true
    ) {
        this.previewResultList = list
        this.canReplay = canReplay
        // A full refresh is used because the header count, the row count and the replay handling
        // can all change at once.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // An empty list yields one placeholder row. isSelfRead wins over isOtherDevice, which wins
        // over isVideoNotFound, and with no flag set the self-read layout is still used.
        return if (previewResultList!!.size == 0) {
            if (isSelfRead) {
                TYPE_SELF_READ
            } else if (isOtherDevice) {
                TYPE_OTHER_DEVICE
            } else if (isVideoNotFound) {
                TYPE_VIDEO_NOT_FOUND
            } else {
                TYPE_SELF_READ
            }
        } else {
            // With results present, position 0 is the header and the last position is the footer.
            // For 3 results itemCount is 5, so positions 1 to 3 are items and position 4 is the
            // footer.
            if (position == 0) {
                TYPE_HEADER
            } else if (position == itemCount - 1) {
                TYPE_FOOTER
            } else {
                TYPE_ITEM
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val itemView = LayoutInflater.from(context).inflate(
                    R.layout.layout_upload_preview_result_header_tpsl,
                    parent,
                    false
                )
                HeaderHolder(itemView)
            }
            TYPE_FOOTER -> {
                val itemView =
                    LayoutInflater.from(context).inflate(R.layout.layout_upload_footer_tpsl, parent, false)
                FooterHolder(itemView)
            }
            TYPE_SELF_READ -> {
                val itemView =
                    LayoutInflater.from(context).inflate(R.layout.layout_self_read_tpsl, parent, false)
                SelfReadHolder(itemView)
            }
            TYPE_OTHER_DEVICE -> {
                val itemView =
                    LayoutInflater.from(context).inflate(R.layout.layout_other_device_tpsl, parent, false)
                OtherDeviceHolder(itemView)
            }
            TYPE_VIDEO_NOT_FOUND -> {
                val itemView =
                    LayoutInflater.from(context).inflate(R.layout.layout_video_not_found_tpsl, parent, false)
                VideoNotFoundHolder(itemView)
            }
            else -> {
                val itemView =
                    LayoutInflater.from(context).inflate(R.layout.layout_upload_preview_result_item_tpsl, parent, false)
                ItemHolder(itemView)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (previewResultList == null) {
            0
        } else {
            if (previewResultList!!.size == 0) {
                1
            } else {
                // The two extra rows are the header and the footer.
                previewResultList!!.size + 2
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Shifts past the header so that position 1 reads element 0. Only item rows use this
        // index.
        val index = position - 1
        if (holder is ItemHolder) {
            val previewResult = previewResultList!![index]
            holder.bind(previewResult, position)
            // With canReplay false, any click listener on the replay area is cleared here.
            if (canReplay) {
                holder.rlReplay.setOnClickListener {
                    onReplayListener.onReplay(previewResult.timeStamp)
                }
            } else {
                holder.rlReplay.setOnClickListener(null)
            }
        } else if (holder is HeaderHolder) {
            holder.bind()
        } else if (holder is SelfReadHolder) {
            // The no-flag fallback reuses this layout, so the label is chosen from isSelfRead
            // rather than from the view type.
            holder.tvSelfRead.text = if (isSelfRead) "自读无预检" else "无预检"
        }
    }

    /**
     * Holds the views of one result row. bind fills them from a PreviewResult and from the
     * adapter-wide canReplay.
     */
    inner class ItemHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val tvPass = view.findViewById<TextView>(R.id.tv_pass_tpsl)
        val tvStepName = view.findViewById<TextView>(R.id.tv_step_name_tpsl)
        val tvFailReason = view.findViewById<TextView>(R.id.tv_fail_reason_tpsl)
        val tvReplay = view.findViewById<TextView>(R.id.tv_replay_tpsl)
        val ivReplay = view.findViewById<ImageView>(R.id.iv_replay_tpsl)
        val rlReplay = view.findViewById<RelativeLayout>(R.id.rl_replay_tpsl)

        @SuppressLint("SetTextI18n")
        fun bind(item: PreviewResult, position: Int) {
            tvReplay.setClickState(canReplay)
            ivReplay.setClickState(canReplay)
            // The step number is the adapter position, so numbering starts at 1 because the header
            // occupies position 0.
            tvStepName.text = "$position ${item.stepName}"
            // Results not yet shown get a grey pending badge. Otherwise the badge style follows
            // isPass, and the label or the reason source follows docSignNeed, with null treated
            // like false.
            if (item.showPreviewResult) {
                if (item.isPass) {
                    when {
                        item.docSignNeed == null ||
                                item.docSignNeed == false -> {
                            tvPass.setBackgroundResource(R.drawable.bg_pass_tpsl)
                            tvPass.setTextColor(Color.parseColor("#FFFFFF"))
                            tvPass.text = "已通过"
                            tvFailReason.showVisibility(false)
                        }
                        // A passed item that needs a document signature gets the signed label
                        // instead of the passed one.
                        item.docSignNeed == true -> {
                            tvPass.setBackgroundResource(R.drawable.bg_pass_tpsl)
                            tvPass.setTextColor(Color.parseColor("#FFFFFF"))
                            tvPass.text = "已签字"
                            tvFailReason.showVisibility(false)
                        }
                    }
                } else {
                    when {
                        item.docSignNeed == null ||
                                item.docSignNeed == false -> {
                            tvPass.setBackgroundResource(R.drawable.bg_fail_tpsl)
                            tvPass.setTextColor(Color.parseColor("#FFFFFF"))
                            tvPass.text = "不通过"
                            tvFailReason.showVisibility()
                            tvFailReason.text = "原因: ${item.failReason}"
                        }
                        // A failed item that needs a signature shows docSignFailReason rather than
                        // failReason.
                        item.docSignNeed == true -> {
                            tvPass.setBackgroundResource(R.drawable.bg_fail_tpsl)
                            tvPass.setTextColor(Color.parseColor("#FFFFFF"))
                            tvPass.text = "不通过"
                            tvFailReason.showVisibility()
                            tvFailReason.text = "原因: ${item.docSignFailReason}"
                        }
                    }
                }
            } else {
                tvPass.setBackgroundResource(R.drawable.bg_no_check_tpsl)
                tvPass.setTextColor(Color.parseColor("#9E9E9E"))
                tvPass.text = "待人工审核"
                tvFailReason.showVisibility(false)
            }
        }
    }

    /**
     * Shows the failure hint only when at least one displayed result has not passed, and puts
     * their count in it; for example, 2 failing results give a hint starting with 2.
     */
    inner class HeaderHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val llHeaderHint = view.findViewById<LinearLayout>(R.id.ll_fail_hint_tpsl)
        val tvFailHint = view.findViewById<TextView>(R.id.tv_fail_hint_tpsl)

        @SuppressLint("SetTextI18n")
        fun bind() {
            val previewPassResultList = previewResultList!!.filter {
                it.showPreviewResult && it.isPass
            }
            val previewFailResultList = previewResultList!!.filter {
                it.showPreviewResult && !it.isPass
            }
            if (previewFailResultList.isEmpty()) {
                llHeaderHint.showVisibility(false)
            } else {
                llHeaderHint.showVisibility()
                tvFailHint.text = "${previewFailResultList.size}项不通过"
            }
        }
    }

    inner class SelfReadHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val tvSelfRead = view.findViewById<TextView>(R.id.tv_self_read_tpsl)
    }

    /**
     * Placeholder holders with static layouts; onBindViewHolder writes nothing into them.
     */
    inner class OtherDeviceHolder(private val view: View) : RecyclerView.ViewHolder(view)

    inner class VideoNotFoundHolder(private val view: View) : RecyclerView.ViewHolder(view)
}
