/*
 * RecyclerView adapter that shows preview results as numbered rows, followed by one footer row. It
 * also tracks which results are selected. Results whose required document signature failed are
 * force-selected: they are put into the selection whenever a list is set or setAllSelected runs,
 * and their rows get no click toggle. Row clicks and setAllSelected update each item's isSelect
 * and the shared selectedList, then pass that list to the listener.
 */
package com.evletix.life.tpsl_sdk.record.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.record.model.PreviewResult

class PreviewResultAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until setPreviewResultList is called. While it is null the item count is 0, so
     * not even the footer is shown.
     */
    private var previewResultList: ArrayList<PreviewResult>? = null
    /**
     * setPreviewResultList replaces this list with a new one, while setAllSelected clears and
     * refills it in place. The listener always receives this mutable list itself.
     */
    private var selectedList = arrayListOf<PreviewResult>()
    /**
     * setAllSelected or a row click before setOnItemSelectedListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onItemSelectedListener: OnItemSelectedListener

    companion object {
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
    }

    /**
     * The selection is rebuilt with only forced items. The isSelect flags of the other items are
     * left as they were.
     */
    fun setPreviewResultList(list: ArrayList<PreviewResult>) {
        previewResultList = list
        selectedList = arrayListOf()
        previewResultList?.forEach {
            if (forceSelect(it)) {
                selectedList.add(it)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Forced items get isSelect true no matter what allSelected is.
     */
    fun setAllSelected(allSelected: Boolean) {
        previewResultList?.forEach {
            it.isSelect =
                if (forceSelect(it)) {
                    true
                } else {
                    allSelected
                }
        }
        selectedList.clear()
        if (allSelected) {
            // Needs a list to have been set. Every item goes in once, forced ones included.
            selectedList.addAll(previewResultList!!)
        } else {
            previewResultList?.forEach {
                if (forceSelect(it)) {
                    selectedList.add(it)
                }
            }
        }
        notifyDataSetChanged()
        onItemSelectedListener.onItemSelect(selectedList)
    }

    /**
     * Only results with docSignNeed true and docSignResult false are forced.
     */
    private fun forceSelect(item: PreviewResult): Boolean {
        return item.docSignResult == false && item.docSignNeed == true
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        onItemSelectedListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> ItemHolder(
                LayoutInflater.from(context).inflate(R.layout.layout_preview_result_item_tpsl, parent, false)
            )
            else -> FooterHolder(
                LayoutInflater.from(context).inflate(R.layout.layout_footer_holder_tpsl, parent, false)
            )
        }
    }

    /**
     * The extra row is the footer. For example, 3 results give 4 rows: positions 0–2 are items and
     * position 3 is the footer.
     */
    override fun getItemCount(): Int {
        return previewResultList?.let {
            it.size + 1
        } ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // The last position is always the footer.
        return if (position == itemCount - 1) TYPE_FOOTER else TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            // Positions map straight to list indexes because the footer comes after every item.
            val item = previewResultList!![position]
            // The displayed step number is one-based.
            holder.bind(item, position + 1)
            if (forceSelect(item)) {
                // Forced rows get no click listener, so their selection cannot be toggled.
                holder.itemView.isClickable = false
            } else {
                holder.itemView.setOnClickListener {
                    // Flips the icon state first, then copies it into the item's isSelect and the
                    // selection list.
                    holder.ivSelect.isSelected = !holder.ivSelect.isSelected
                    item.isSelect = holder.ivSelect.isSelected
                    if (holder.ivSelect.isSelected) {
                        selectedList.add(item)
                    } else {
                        // Removes the item by equality.
                        selectedList.remove(item)
                    }
                    onItemSelectedListener.onItemSelect(selectedList)
                }
            }
        }
    }

    inner class ItemHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val ivSelect = view.findViewById<ImageView>(R.id.iv_select_tpsl)
        val tvStepNum = view.findViewById<TextView>(R.id.tv_step_num_tpsl)
        val tvPass = view.findViewById<TextView>(R.id.tv_pass_tpsl)
        val tvStepName = view.findViewById<TextView>(R.id.tv_step_name_tpsl)
        val tvFailReason = view.findViewById<TextView>(R.id.tv_fail_reason_tpsl)

        @SuppressLint("SetTextI18n")
        fun bind(item: PreviewResult, position: Int) {
            tvStepNum.text = position.toString()
            tvStepName.text = item.stepName
            // Re-enabled on each bind because a recycled holder may have been disabled by a failed
            // required-signature row below.
            ivSelect.isEnabled = true
            ivSelect.isSelected = item.isSelect
            // When showPreviewResult is false, the row shows the grey pending-manual-review label
            // and no reason.
            if (item.showPreviewResult) {
                if (item.isPass) {
                    // For a passed item, docSignNeed true shows the "signed" label; otherwise it
                    // shows "passed".
                    when (item.docSignNeed) {
                        true -> {
                            tvPass.setBackgroundResource(R.drawable.bg_pass_tpsl)
                            tvPass.setTextColor(Color.parseColor("#FFFFFF"))
                            tvPass.text = "已签字"
                            tvFailReason.showVisibility(false)
                        }
                        else -> {
                            tvPass.setBackgroundResource(R.drawable.bg_pass_tpsl)
                            tvPass.setTextColor(Color.parseColor("#FFFFFF"))
                            tvPass.text = "已通过"
                            tvFailReason.showVisibility(false)
                        }
                    }
                } else {
                    when (item.docSignNeed) {
                        true -> {
                            // A failed required signature disables the select icon, and the row
                            // shows docSignFailReason instead of failReason.
                            ivSelect.isEnabled = false
                            tvPass.setBackgroundResource(R.drawable.bg_fail_tpsl)
                            tvPass.setTextColor(Color.parseColor("#FFFFFF"))
                            tvPass.text = "不通过"
                            tvFailReason.showVisibility()
                            tvFailReason.text = "原因: ${item.docSignFailReason}"
                        }
                        else -> {
                            tvPass.setBackgroundResource(R.drawable.bg_fail_tpsl)
                            tvPass.setTextColor(Color.parseColor("#FFFFFF"))
                            tvPass.text = "不通过"
                            tvFailReason.showVisibility()
                            tvFailReason.text = "原因: ${item.failReason}"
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
     * The footer binds no data; it only inflates its layout.
     */
    inner class FooterHolder(private val view: View) : RecyclerView.ViewHolder(view) {}

    /**
     * Called after each change to the selection, with the adapter's live selectedList.
     */
    interface OnItemSelectedListener {
        fun onItemSelect(list: ArrayList<PreviewResult>)
    }
}
