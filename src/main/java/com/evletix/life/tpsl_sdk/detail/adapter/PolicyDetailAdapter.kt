/*
 * Feeds a RecyclerView with one applicant header row followed by one row per PolicyDetailItem, so
 * adapter position p maps to list index p - 1. Callers must call setHeaderItem before rows are
 * bound. In fromDetail mode they must also set both listeners before any click. In detail mode,
 * header and item photo clicks go to the take-photo callback, and policies after the first get a
 * remove button that calls the remove callback.
 */
package com.evletix.life.tpsl_sdk.detail.adapter

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.service.model.Applicant
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class PolicyDetailAdapter(
    private val context: Context,
    private val fromDetail: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    data class HeaderItem(val applicant: Applicant, var uri: Uri? = null)

    /**
     * This stays null until setPolicyList receives a non-null list. While it is null, getItemCount
     * returns 0, so not even the header is shown.
     */
    private var policyList: ArrayList<PolicyDetailItem>? = null
    private var needCrop = false
    /**
     * This is lateinit, so binding the header before setHeaderItem throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var headerItem: HeaderItem
    /**
     * Both callbacks are lateinit and are invoked only from click handlers wired in fromDetail
     * mode.
     */
    private lateinit var onTakePhotoListener: (role: Any) -> Unit
    private lateinit var onRemovePolicyListener: (policy: PolicyDetailItem) -> Unit

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }

    fun setHeaderItem(item: HeaderItem, needCrop: Boolean = false) {
        this.headerItem = item
        this.needCrop = needCrop
        notifyDataSetChanged()
    }

    fun setPolicyList(list: ArrayList<PolicyDetailItem>?) {
        // A null list is ignored, so this method cannot clear an existing list.
        if (list == null) return

        this.policyList = list
        Log.d("policydetail_activity", "policyList size = ${this.policyList?.size}")
        notifyDataSetChanged()
    }

    fun setOnTakePhotoListener(
        onTakePhotoListener: (role: Any) -> Unit
    ) {
        this.onTakePhotoListener = onTakePhotoListener
    }

    fun setOnRemovePolicyListener(
        onRemovePolicyListener: (policy: PolicyDetailItem) -> Unit
    ) {
        this.onRemovePolicyListener = onRemovePolicyListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType != TYPE_HEADER) {
            holder = PolicyDetailItemHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_policy_detail_item_tpsl, parent, false)
            )
        } else {
            holder = PolicyDetailHeaderHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_policy_detail_header_tpsl, parent, false)
            )
        }

        return holder
    }

    override fun getItemCount() = when {
        // Adds one row for the header, so a list of 3 gives 4 rows.
        policyList == null -> { 0 }
        else -> { policyList!!.size + 1 }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PolicyDetailHeaderHolder) {
            holder.bind(headerItem, fromDetail)
            Log.d("policydetail_activity", "header uri = ${headerItem.uri}")
            if (fromDetail) {
                holder.ivPic.setOnClickListener {
                    onTakePhotoListener.invoke(headerItem.applicant)
                }
            }
            if (needCrop) {
                val layoutParams = holder.rlRoot.layoutParams
                // When cropping is requested, the header height is fixed at 200dp converted to
                // pixels.
                layoutParams.height = DisplayUtils.dip2px(context, 200f)
                holder.rlRoot.layoutParams = layoutParams
            }
        } else if (holder is PolicyDetailItemHolder) {
            // Serial numbers appear only when there are two or more policies. Each number equals
            // the adapter position, so the first policy shows 1.
            if (policyList!!.size >= 2) {
                holder.tvSerialNum.visibility = View.VISIBLE
                holder.tvSerialNum.text = position.toString()
            } else holder.tvSerialNum.visibility = View.GONE

            if (fromDetail) {
                // Position 1, the first policy, never gets a remove button; positions 2 onward do.
                if (position >= 2) {
                    holder.ivRemovePolicy.visibility = View.VISIBLE
                    holder.ivRemovePolicy.setOnClickListener {
                        onRemovePolicyListener.invoke(policyList!![position - 1])
                    }
                } else holder.ivRemovePolicy.visibility = View.GONE

                // Subtracting 1 skips the header to reach the policy's list index.
                holder.bind(policyList!![position - 1]) { insured ->
                    onTakePhotoListener.invoke(insured)
                }
            } else holder.bind(policyList!![position - 1])
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_ITEM
    }
}
