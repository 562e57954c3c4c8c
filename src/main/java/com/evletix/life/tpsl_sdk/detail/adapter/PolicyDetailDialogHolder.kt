/*
 * Fills one policy row of the selection dialog. It sets the icon's selected state from the item,
 * shows the policy number and the first insured's name, and shows a date line passed through
 * StringUtils.split4First.
 */
package com.evletix.life.tpsl_sdk.detail.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.utils.StringUtils

class PolicyDetailDialogHolder(view: View) : RecyclerView.ViewHolder(view) {
    val ivIcon = view.findViewById<ImageView>(R.id.iv_icon_tpsl)
    val tvPolicyNum = view.findViewById<TextView>(R.id.tv_policy_num_tpsl)
    val tvName = view.findViewById<TextView>(R.id.tv_name_tpsl)
    val tvInsuredTime = view.findViewById<TextView>(R.id.tv_insured_time_tpsl)

    @SuppressLint("SetTextI18n")
    fun bind(item: PolicyListItem) {
        // isSelected must already be non-null, because the double-bang throws on null.
        ivIcon.isSelected = item.isSelected!!
        tvPolicyNum.text = item.prtNo
        // With no insureds, the name text is cleared.
        tvName.text = ""
        // Only the first insured's name is shown, even when several are listed.
        item.insureds?.apply {
            if(this.isNotEmpty()){
                tvName.text = this[0].name
            }
        }
        tvInsuredTime.text = "投保日期: ${StringUtils.split4First(item.policyDateTime)}"
    }
}
