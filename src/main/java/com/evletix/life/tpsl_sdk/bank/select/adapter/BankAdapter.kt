/*
 * RecyclerView adapter that shows each bank as a row with a logo loaded by Glide and a name, and
 * passes row taps to a listener. setBankList replaces the whole list and triggers a full refresh;
 * until it is called, the adapter reports zero items. The inner holder binds one BankItem per row
 * and uses the outer adapter's context and listener.
 */
package com.evletix.life.tpsl_sdk.bank.select.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.service.model.BankItem

class BankAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null means not loaded yet, and getItemCount treats that as empty, so the !! in
     * onBindViewHolder is only reached after a list is set.
     */
    private var bankList: ArrayList<BankItem>? = null

    fun setBankList(bankList: ArrayList<BankItem>) {
        this.bankList = bankList
        notifyDataSetChanged()
    }

    /**
     * Optional; taps are ignored while it is null.
     */
    private var onItemClickListener: OnItemClickListener? = null
    fun setItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(item: BankItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
                .inflate(R.layout.layout_bank_select_item_tpsl, parent, false)
        return BankHolder(view)
    }

    override fun getItemCount(): Int {
        return bankList?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BankHolder) {
            holder.bind(bankList!![position], position)
        }
    }

    inner class BankHolder : RecyclerView.ViewHolder {
        private val view: View
        private val bankIcon: ImageView
        private val bankName: TextView
        constructor(view: View) : super(view) {
            this.view = view
            bankIcon = this.view.findViewById(R.id.iv_bank_icon)
            bankName = this.view.findViewById(R.id.tv_bank_name)
        }

        fun getBankIcon(): ImageView {
            return bankIcon
        }

        fun getBankName(): TextView {
            return bankName
        }

        fun bind(item: BankItem, position: Int) {
            Glide.with(context).load(item.logoUrl).into(bankIcon)
            bankName.text = item.bankName
            // Set again on each bind because holders are recycled, so a tap reports the item the
            // row currently shows.
            itemView.setOnClickListener {
                onItemClickListener?.onItemClick(item)
            }
        }
    }
}
