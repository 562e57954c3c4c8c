/*
 * Shows a list of bank records in a RecyclerView, with one inflated row per record, and passes
 * taps, long presses and upload-button taps on a row to a single listener. The list is kept by
 * reference and replaced whole through setBankRecordList. Each bind attaches new handlers that
 * capture that row's record and read the listener only when clicked, so a listener set after
 * binding still receives events.
 */
package com.evletix.life.tpsl_sdk.bank.record.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.service.model.BankRecord

class BankRecordAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Stays null until the first set, and getItemCount reports zero until then, so the
     * force-unwrap in onBindViewHolder is not reached without a list.
     */
    private var bankRecordList: ArrayList<BankRecord>? = null
    private var onItemClickListener: OnItemClickListener? = null

    fun setBankRecordList(bankRecordList: ArrayList<BankRecord>) {
        this.bankRecordList = bankRecordList
        // Redraws every row, because no per-item difference is computed.
        notifyDataSetChanged()
    }

    fun getBankRecordList():ArrayList<BankRecord>? {
        return bankRecordList
    }

    fun setItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_bank_record_item_tpsl, parent, false)
        return BankHolder(view)
    }

    override fun getItemCount(): Int {
        return bankRecordList?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BankHolder) {
            val record = bankRecordList!![position]
            holder.bind(record, position)
        }
    }

    inner class BankHolder(private val view: View): RecyclerView.ViewHolder(view) {

        val recordTime: TextView = view.findViewById(R.id.tv_record_time)
        val productName: TextView = view.findViewById(R.id.tv_product_name)
        val appntName: TextView = view.findViewById(R.id.tv_appnt_name)
        val recordUpload: TextView = view.findViewById(R.id.tv_bank_record_upload)

        fun bind(item: BankRecord, position: Int) {
            // Time and policyholder name get a fixed label prefix, while the product name is shown
            // as is.
            this.recordTime.text = "录制开始时间: ${item.recordTime}"
            this.productName.text = item.productName
            this.appntName.text = "投保人: ${item.appntName}"

            itemView.setOnClickListener {
                onItemClickListener?.onItemClick(item)
            }

            itemView.setOnLongClickListener {
                onItemClickListener?.onItemLongClick(item)
                // Returning true consumes the long press, so the ordinary click handler does not
                // also fire.
                true
            }
            // The upload view has its own handler, so taps on it go to onUpload instead of
            // onItemClick.
            this.recordUpload.setOnClickListener {
                onItemClickListener?.onUpload(item)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(item: BankRecord)
        fun onItemLongClick(item: BankRecord)
        fun onUpload(item: BankRecord)
    }
}
