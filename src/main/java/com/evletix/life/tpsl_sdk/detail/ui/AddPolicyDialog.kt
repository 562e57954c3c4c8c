/*
 * Shows a bottom dialog that lists policies with per-item and select-all toggles, and hands the
 * chosen items to a confirm listener. initView sizes and anchors the dialog, then initRv wires the
 * RecyclerView adapter. The adapter's selection callback replaces selectedList and drives the
 * select-all icon and the confirm button's state. Confirm passes selectedList to the listener and
 * dismisses the dialog. setPolicyList resets all selection state for a new list and uses adapter,
 * so initView must have run first.
 */
package com.evletix.life.tpsl_sdk.detail.ui

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseDialog
import com.evletix.life.tpsl_sdk.detail.adapter.PolicyDetailDialogAdapter
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.utils.DisplayUtils

class AddPolicyDialog(_context: Context, private var policyList: ArrayList<PolicyListItem>,
                      private val onConfirmListener: AddPolicyDialog.OnConfirmListener): BaseDialog(_context) {

    /**
     * Holds the items the adapter last reported as selected; confirm sends this list to the
     * listener as is.
     */
    private var selectedList = arrayListOf<PolicyListItem>()

    private lateinit var adapter: PolicyDetailDialogAdapter

    override fun getLayoutResId() = R.layout.layout_policy_detail_dialog_tpsl

    override fun initView() {
        width = FrameLayout.LayoutParams.MATCH_PARENT
        // Height is fixed at 350dp, converted to pixels for the device density, while the width
        // fills the screen.
        height = DisplayUtils.dip2px(context, 350f)
        gravity = Gravity.BOTTOM
        anim = R.style.anim_bottom_dialog
        initRv()
        // The label carries the item count, so a list of 3 puts 3 inside the parentheses.
        findViewById<TextView>(R.id.tv_total_num_tpsl).text =
                "全选(" + policyList.size + "项)"
        // Flips the icon and pushes the new state to the adapter. selectedList is not touched
        // here; it changes only when the adapter reports a selection.
        findViewById<ImageView>(R.id.iv_select_all_tpsl).setOnClickListener{
            it.isSelected = !it.isSelected
            adapter.setAllSelected(it.isSelected)
        }
        findViewById<TextView>(R.id.tv_confirm_tpsl).setOnClickListener {
            onConfirmListener.onConfirm(selectedList)
            dismiss()
        }
        // Confirm starts disabled because nothing is selected yet.
        findViewById<TextView>(R.id.tv_confirm_tpsl).setClickState(false)
    }

    /**
     * Clears every item's flag and the confirm and select-all state before handing the list to the
     * adapter, so a reused dialog starts with nothing selected.
     */
    fun setPolicyList(list: ArrayList<PolicyListItem>) {
        selectedList.clear()
        policyList = list
        for(item in policyList) {
            item.isSelected = false
        }
        findViewById<TextView>(R.id.tv_total_num_tpsl).text =
                "全选(" + policyList.size + "项)"
        findViewById<ImageView>(R.id.iv_select_all_tpsl).isSelected = false
        findViewById<TextView>(R.id.tv_confirm_tpsl).setClickState(false)
        adapter.setPolicyList(policyList)
    }

    private fun initRv() {
        adapter = PolicyDetailDialogAdapter(context)
        findViewById<RecyclerView>(R.id.rv_tpsl).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_tpsl).layoutManager = LinearLayoutManager(context)
        adapter.setPolicyList(policyList)
        adapter.setOnItemSelectedListener(object : PolicyDetailDialogAdapter.OnItemSelectedListener {
            override fun onItemSelect(list: ArrayList<PolicyListItem>) {
                // The select-all icon is on only when every item is selected: 4 of 4 turns it on,
                // 3 of 4 turns it off.
                findViewById<ImageView>(R.id.iv_select_all_tpsl).isSelected = list.size == policyList.size
                selectedList = list
                Log.d("add_policy_dialog", selectedList.size.toString())
                // Confirm is enabled only while at least one item is selected.
                findViewById<TextView>(R.id.tv_confirm_tpsl).setClickState(selectedList.size != 0)
            }
        })
    }

    private val onClickListener = View.OnClickListener {
        onConfirmListener.onConfirm(selectedList)
        dismiss()
    }

    interface OnConfirmListener {
        fun onConfirm(policyList: ArrayList<PolicyListItem>)
    }


    /**
     * build reads all three lateinit fields, so each setter must be called first, or build throws
     * UninitializedPropertyAccessException.
     */
    class Builder() {
        private lateinit var context: Context
        private lateinit var policyList: ArrayList<PolicyListItem>
        private lateinit var onConfirmListener: OnConfirmListener

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setPolicyList(list: ArrayList<PolicyListItem>): Builder {
            policyList = list
            return this
        }

        fun setOnConfirmListener(listener: OnConfirmListener): Builder {
            onConfirmListener = listener
            return this
        }

        fun build(): AddPolicyDialog {
            return AddPolicyDialog(context, policyList, onConfirmListener)
        }
    }
}
