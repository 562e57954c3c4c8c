/*
 * Shows a check result as a RecyclerView list where position 0 is a header with the count of check
 * points and each later position shows one CheckPoint's step name and failure reason. The list is
 * absent until setCheckResult supplies it, so the adapter reports no rows before then.
 * getItemViewType picks the row type from the position alone, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder shifts the position down by one to reach the list entry.
 */
package com.evletix.life.tpsl_sdk.rectify.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.service.model.CheckPoint

class RectifyCheckResultAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until setCheckResult is called; getItemCount and both holders read this same list.
     */
    private var checkResultList: ArrayList<CheckPoint>? = null

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_ITEM = 2
    }

    fun setCheckResult(list: ArrayList<CheckPoint>) {
        this.checkResultList = list
        // The whole list is refreshed, because a change in size also changes the header text.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_rectify_result_header_tpsl, parent, false)
                HeaderHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_rectify_check_result_tpsl, parent, false)
                ItemHolder(view)
            }
        }
    }

    // One header row followed by one row per failed check point
    override fun getItemCount(): Int {
        // For a list of 3 check points this returns 4; an empty list still yields 1, the header
        // alone.
        return if (checkResultList == null) 0 else checkResultList!!.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
       if (holder is HeaderHolder) {
           holder.bind()
        } else if (holder is ItemHolder) {
            // Position 1 maps to index 0, since position 0 is taken by the header.
            holder.bind(checkResultList!![position - 1])
        }

    }

    /**
     * RectifyCheckResultDecoration also calls this method to decide which rows get offsets.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_HEADER
        } else {
            TYPE_ITEM
        }
    }

    inner class HeaderHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val llFailHint: LinearLayout = view.findViewById(R.id.ll_fail_hint_tpsl)
        val tvFailHint: TextView = view.findViewById(R.id.tv_fail_hint_tpsl)

        @SuppressLint("SetTextI18n")
        fun bind() {
            // Shows the list size followed by a fixed suffix; this runs only when the list is
            // non-null, because getItemCount is 0 otherwise.
            tvFailHint.text = "${checkResultList!!.size}项不通过"
            tvFailHint.setTextColor(Color.parseColor("#FF4100"))
        }
    }

    inner class ItemHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val tvStepName: TextView = view.findViewById(R.id.tv_step_name_tpsl)
        val tvFailReason: TextView = view.findViewById(R.id.tv_fail_reason_tpsl)

        @SuppressLint("SetTextI18n")
        fun bind(item: CheckPoint) {
            tvStepName.text = item.stepName
            tvFailReason.text = "原因: ${item.pointCheckDesc}"
        }
    }
}
