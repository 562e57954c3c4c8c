/*
 * Shows policy items in a RecyclerView, with a single placeholder row when the list is set but
 * empty. setPolicyList replaces the list and redraws all rows. getItemCount and getItemViewType
 * choose between item rows and the placeholder. onBindViewHolder stores each item in its row's tag
 * so that one shared click listener can read it back. Row clicks and copy taps go to the listener
 * set through setOnItemClickListener, and nothing happens if no listener is set.
 */
package com.evletix.life.tpsl_sdk.trial.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview.PolicyListItemHolder
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem

class TrialAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Null means no data yet and gives zero rows, while an empty list gives one placeholder row.
     */
    private var policyList: ArrayList<PolicyListItem>? = null

    interface OnItemClickListener {
        /**
         * 点击保单记录item
         */
        fun onItemClick(item: PolicyListItem)

        /**
         * 保单号拷贝
         */
        fun onPolicyNumCopy(policyNum: String?)
    }

    /**
     * Swaps the whole list and asks for a full rebind, since no finer change notice is sent.
     */
    fun setPolicyList(list: ArrayList<PolicyListItem>) {
        this.policyList = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_ITEM) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.layout_policy_list_item_tpsl, parent, false)
            return PolicyListItemHolder(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.layout_empty_holder_tpsl, parent, false)
            return EmptyHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PolicyListItemHolder) {
            // The list cannot be null here, because item rows exist only when the list has
            // entries.
            val item = policyList!![position]
            holder.bind(item)
            // The tag carries the item to the shared onClickListener, which casts it back on
            // click.
            holder.itemView.tag = item
            holder.itemView.setOnClickListener(onClickListener)

            holder.tvCopy.setOnClickListener {
                // Customer-service items copy policyNo and posNo joined by two spaces, so "P1" and
                // "S2" give "P1  S2". Other items copy prtNo.
                var policyNum = if (item.isCustomerService()) {
                    (item.policyNo + "  ") + item.posNo
                } else {
                    item.prtNo
                }
                onItemClickListener?.onPolicyNumCopy(policyNum)
            }
        }
    }

    override fun getItemCount(): Int {
        // For example, a null list gives 0 rows, an empty list gives 1 placeholder, and three
        // items give 3 rows.
        return if (policyList == null) 0 else if (policyList!!.size == 0) 1 else policyList!!.size
    }

    override fun getItemViewType(position: Int): Int {
        // In an empty list every position is the placeholder, and otherwise every row is an item.
        return if (policyList!!.size == 0) TYPE_EMPTY else TYPE_ITEM
    }

    /**
     * All item rows share this one listener, which depends on the tag set in onBindViewHolder.
     */
    private val onClickListener = View.OnClickListener { v ->
        val item = v.tag as PolicyListItem
        onItemClickListener?.onItemClick(item)
    }

    inner class EmptyHolder(private val view: View) : RecyclerView.ViewHolder(view)

    companion object {
        const val TYPE_ITEM = 1
        const val TYPE_EMPTY = 0
    }
}
