/*
 * Binds one policy row of a RecyclerView list. The record status string picks the icon and the
 * handle-time text, and decides whether the divider, attach-info block, arrow and thumbnail
 * appear. The customer-service flag switches between two layouts for the number and the date.
 * Thumbnails come from a per-contract directory path kept in the "file_path" shared preferences. A
 * listed file whose name contains "thumbnail" is shown directly; otherwise a coroutine pulls a
 * frame from the first listed file whose name contains "mp4". The thumbnail's tag holds the bound
 * item so that a late result for a recycled row can be dropped.
 */
package com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.VideoUtils
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool

import java.io.File

/**
 * All child views are looked up once, when the holder is created, and reused on every bind.
 */
class PolicyListItemHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    val ivIcon: ImageView = view.findViewById(R.id.iv_icon_tpsl)
    val tvPolicyNum: TextView = view.findViewById(R.id.tv_policy_num_tpsl)
    val tvName: TextView = view.findViewById(R.id.tv_name_tpsl)
    val tvInsuredTime: TextView = view.findViewById(R.id.tv_insured_time_tpsl)
    val divider: View = view.findViewById(R.id.divider_tpsl)
    val llAttachInfo: LinearLayout = view.findViewById(R.id.ll_attach_info_tpsl)
    val ivThumbnail: ImageView = view.findViewById(R.id.iv_thumbnail_tpsl)
    val tvHandleTime: TextView = view.findViewById(R.id.tv_handle_time_tpsl)
    val ivArrow: ImageView = view.findViewById(R.id.iv_arrow_tpsl)
    val ivCustomerService: ImageView = view.findViewById(R.id.iv_customer_service_tpsl)
    val tvCustomerServiceNum: TextView = view.findViewById(R.id.tv_customer_service_num_tpsl)
    val tvPolicyCategory: TextView = view.findViewById(R.id.tv_policy_category_tpsl)
    val tvCopy: TextView = view.findViewById(R.id.tv_copy_tpsl)

    @SuppressLint("SetTextI18n")
    fun bind(item: PolicyListItem) {
        val needShowCustomerService = item.isCustomerService
        ivCustomerService.showVisibility(needShowCustomerService)
        tvCustomerServiceNum.showVisibility(needShowCustomerService)

        tvPolicyCategory.text = if (needShowCustomerService) "保单号" else "投保单号"
        // With the customer-service flag set, the row shows policyNo, posNo and posDateTime;
        // without it, prtNo and policyDateTime, and the customer-service views are hidden.
        tvPolicyNum.text = if (needShowCustomerService) item.policyNo else item.prtNo
        if (needShowCustomerService) {
            tvCustomerServiceNum.text = "保全申请号: ${item.posNo}"
            tvInsuredTime.text = "申请日期: ${StringUtils.split4First(item.posDateTime)}"
        } else {
            tvInsuredTime.text = "投保日期: ${StringUtils.split4First(item.policyDateTime)}"
        }
        ivIcon.setImageResource(getImageResource(item.recordStatus))
        tvName.text = item.applicant.name
        // The divider and the attach-info block follow the same rule, so both are hidden for "T",
        // "W" and "L" and shown for every other status.
        divider.showVisibility(needShowDivider(item.recordStatus))
        llAttachInfo.showVisibility(needShowDivider(item.recordStatus))
        tvHandleTime.text = getHandleTimeText(item)
        ivArrow.showVisibility(needShowArrow(item.recordStatus))
        // The tag is set on every bind, before any extraction starts, so the check after
        // extraction compares against the item this row currently shows.
        ivThumbnail.tag = item
        // INVISIBLE keeps the thumbnail's space in the layout. For example, "J" shows the arrow
        // and loads a thumbnail, while "B" hides both but shows the attach-info block.
        ivThumbnail.visibility = if (needShowArrow(item.recordStatus)) View.VISIBLE else View.INVISIBLE
        if (ivThumbnail.visibility == View.VISIBLE) {
            val path = getThumbnailPath(item.contNo)
            if (path != null) {
                ivThumbnail.setImageURI(path)
            } else {
                // No stored thumbnail: extract one from the recorded video off the main thread
                launchUI {
                    val bitmap = withContextCommonPool {
                        VideoUtils.getVideoThumbnail(getVideoPath(item.contNo))
                    }
                    // Rows are recycled, so another bind may have replaced the item while
                    // extraction ran. Identity comparison drops the stale bitmap instead of
                    // painting it onto another item's row.
                    if (ivThumbnail.tag !== item) return@launchUI
                    if (bitmap != null) {
                        ivThumbnail.setImageBitmap(bitmap)
                    } else {
                        ivThumbnail.setImageResource(R.drawable.icon_placeholder_tpsl)
                    }
                }
            }
        }
    }

    /**
     * Returns null when contNo is null, when no path is stored under it, or when the directory
     * does not exist. The match is a plain substring test on the name, so any name containing
     * "mp4" qualifies.
     */
    private fun getVideoPath(contNo: String?): String? {
        contNo ?: return null
        val path =
            view.context.getSharedPreferences("file_path", Context.MODE_PRIVATE).getString(contNo, "") ?: ""
        if (path == "") {
            return null
        }
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        file.listFiles().forEach {
            val fileName = it.name
            if (fileName.contains("mp4")) {
                return it.absolutePath
            }
        }
        return null
    }

    /**
     * Uses the same lookup as getVideoPath but matches names containing "thumbnail" and returns a
     * file Uri for setImageURI.
     */
    private fun getThumbnailPath(contNo: String?): Uri? {
        contNo ?: return null
        val path =
            view.context.getSharedPreferences("file_path", Context.MODE_PRIVATE).getString(contNo, "") ?: ""
        if (path == "") {
            return null
        }
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        file.listFiles().forEach {
            val fileName = it.name
            if (fileName.contains("thumbnail")) {
                return Uri.fromFile(it)
            }
        }
        return null
    }


    /**
     * Matching is case-sensitive: "P" and "p", and "S" and "s", map to different icons. "X" and
     * "D" share one icon, and any unlisted status falls back to the same icon as "W".
     */
    private fun getImageResource(status: String): Int {
        return when (status) {
            "W" -> R.drawable.icon_pending_tpsl
            "L" -> R.drawable.icon_rectification_tpsl
            "T" -> R.drawable.icon_trial_tpsl
            "X" -> R.drawable.icon_parsing_tpsl
            "B" -> R.drawable.icon_circulation_tpsl
            "J", "K" -> R.drawable.icon_upload_tpsl
            "M" -> R.drawable.icon_inspecting_tpsl
            "Q", "q" -> R.drawable.icon_sell_back_tpsl
            "P" -> R.drawable.icon_noneed_core_tpsl
            "p" -> R.drawable.icon_noneed_tpsl
            "S" -> R.drawable.icon_pass_core_tpsl
            "s" -> R.drawable.icon_pass_tpsl
            "D" -> R.drawable.icon_parsing_tpsl

            else -> R.drawable.icon_pending_tpsl
        }
    }

    /**
     * "J" and "K" show the recording start time, and "B", "X", "M" and "D" the upload completion
     * time. The six Q/P/S variants show the finish time, and every other status, such as "W", gets
     * an empty string.
     */
    private fun getHandleTimeText(item: PolicyListItem) : String {
        return when (item.recordStatus) {
            "J" -> "录制开始时间: ${item.recordDateTime}"
            "K" -> "录制开始时间: ${item.recordDateTime}"
            "B" -> "上传完成时间: ${item.uploadDateTime}"
            "X" -> "上传完成时间: ${item.uploadDateTime}"
            "M" -> "上传完成时间: ${item.uploadDateTime}"
            "D" -> "上传完成时间: ${item.uploadDateTime}"

            "Q" -> "完成时间: ${item.finishDateTime}"
            "q" -> "完成时间: ${item.finishDateTime}"
            "P" -> "完成时间: ${item.finishDateTime}"
            "p" -> "完成时间: ${item.finishDateTime}"
            "S" -> "完成时间: ${item.finishDateTime}"
            "s" -> "完成时间: ${item.finishDateTime}"
            else -> ""
        }
    }

    private fun needShowDivider(status: String): Boolean {
        return when (status) {
            "T", "W" -> false
            "L" -> false
            else -> true
        }
    }

    /**
     * "W", "L" and "T" show the arrow without the divider; "J" and "K" show both.
     */
    private fun needShowArrow(status: String): Boolean {
        return status == "W" || status == "L" || status == "K" || status == "T" || status == "J"
    }
}
