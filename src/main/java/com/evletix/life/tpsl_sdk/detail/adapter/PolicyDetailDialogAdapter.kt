/*
 * Shows the policies of a dialog as a selectable list, with a header row at position 0 and one row
 * per policy after it. setPolicyList supplies the data and starts a new, empty selection. Clicking
 * a row icon, or calling setAllSelected, updates both each item's isSelected flag and
 * selectedPolicyList, then passes that list to the listener. The listener is lateinit, so
 * setOnItemSelectedListener must be called before any selection change.
 */
package com.evletix.life.tpsl_sdk.detail.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem

class PolicyDetailDialogAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object{
        const val TYPE_HEADER = 1;
        const val TYPE_ITEM = 2;
    }
    /**
     * Stays null until setPolicyList is called, and getItemCount reports zero rows until then, so
     * not even the header is shown.
     */
    private var policyList: ArrayList<PolicyListItem>? = null
    private lateinit var onItemSelectedListener: OnItemSelectedListener
    /**
     * One list object is mutated in place and handed to the listener on every change, so a
     * listener that keeps the reference sees later changes too.
     */
    private var selectedPolicyList:ArrayList<PolicyListItem> = arrayListOf()
    fun setPolicyList(list:ArrayList<PolicyListItem>){
        this.policyList = list
        this.selectedPolicyList = arrayListOf()
        notifyDataSetChanged()
    }
    fun setAllSelected(allSelected:Boolean){
        policyList?.forEach {
            it.isSelected = allSelected
        }
        // The list is rebuilt rather than toggled item by item, so it holds every policy when all
        // are selected and none otherwise.
        selectedPolicyList.clear()
        if(allSelected){
            selectedPolicyList.addAll(policyList!!)
        }
        onItemSelectedListener.onItemSelect(selectedPolicyList)
        notifyDataSetChanged()
    }
    fun setOnItemSelectedListener(listener: OnItemSelectedListener){
        this.onItemSelectedListener = listener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            TYPE_ITEM -> {
                val inflate = LayoutInflater.from(context)
                    .inflate(R.layout.layout_policy_detail_dialog_item_tpsl, parent, false)
                PolicyDetailDialogHolder(inflate)
            }else -> {
                val inflate = LayoutInflater.from(context)
                    .inflate(R.layout.layout_add_policy_dialog_header_tpsl, parent, false)
                HeaderHolder(inflate)
            }
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so three policies give 4 rows.
        return policyList?.size?.plus(1) ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is PolicyDetailDialogHolder) {
            // Rows are shifted by the header, so position 1 reads index 0.
            val data: PolicyListItem = policyList!![position - 1]
            holder.bind(data)
            holder.ivIcon.setOnClickListener {
                // The view's selected state is flipped first and then copied into the item, so a
                // later rebind through bind shows the same state.
                it.isSelected = !it.isSelected
                data.isSelected = it.isSelected
                if(it.isSelected){
                    selectedPolicyList.add(data)
                }else{
                    selectedPolicyList.remove(data)
                }
                onItemSelectedListener.onItemSelect(selectedPolicyList)
            }
        }else if(holder is HeaderHolder){
            holder.bind()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) PolicyDetailDialogAdapter.TYPE_HEADER else PolicyDetailDialogAdapter.TYPE_ITEM
    }

    interface OnItemSelectedListener{
        fun onItemSelect(list:ArrayList<PolicyListItem>)
    }

    inner class HeaderHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val tvContent: TextView = view.findViewById(R.id.tv_content_tpsl)

        fun bind() {
            // Builds styled text from an HTML snippet, where font tags color parts of the prompt.
            val fromHtml =
                Html.fromHtml("请选择需要<font color='#FF4100'>合并录制</font><font color='#333333'>的投保单</font>")
            tvContent.text = fromHtml
        }
    }
}
