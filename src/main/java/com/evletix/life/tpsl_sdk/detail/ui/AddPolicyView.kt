/*
 * A compound view that inflates the add-policy layout into itself as a vertical LinearLayout. It
 * restyles its icon and label whenever its selected state is set. Selected shows the active icon
 * with grey text; unselected shows the unselected icon with lighter text.
 */
package com.evletix.life.tpsl_sdk.detail.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.evletix.life.tpsl_sdk.R

class AddPolicyView @JvmOverloads constructor(
        context: Context, attributeSet: AttributeSet ?= null): LinearLayout(context, attributeSet) {

    init {
        init()
    }

    private fun init() {
        // With attachToRoot set to true, the layout's views sit directly under this view, so the
        // findViewById calls in setSelected can reach them.
        LayoutInflater.from(context).inflate(R.layout.layout_add_policy_tpsl, this, true)
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Calls super first so isSelected matches the new state, then swaps both the drawable and the
     * text color to match it.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if(selected) {
            findViewById<ImageView>(R.id.iv_add_policy_tpsl)
                    .setImageResource(R.drawable.icon_add_policy_tpsl)
            findViewById<TextView>(R.id.tv_add_policy_tpsl)
                    .setTextColor(Color.parseColor("#757575"))
        } else {
            findViewById<ImageView>(R.id.iv_add_policy_tpsl)
                    .setImageResource(R.drawable.icon_add_policy_unselected_tpsl)
            findViewById<TextView>(R.id.tv_add_policy_tpsl)
                    .setTextColor(Color.parseColor("#D8D8D8"))
        }
    }

}
