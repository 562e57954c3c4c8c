/*
 * Shows pre-check results in a list and collects the items the user picks. setResult preselects
 * every item that needs a signature but lacks one, and sets the labels from that. The adapter's
 * selection callback then keeps selectList, the select-all icon and the confirm button in step.
 * The confirm and stop buttons both report through the listener given to setOnConfirmListener, so
 * it must be set before either button is tapped.
 */
package com.evletix.life.tpsl_sdk.record.ui

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.record.adapter.PreviewResultAdapter
import com.evletix.life.tpsl_sdk.record.model.PreviewResult

/**
 * 预检结果View
 */
class PreviewResultView : LinearLayout {

    /**
     * What confirm hands to the listener. setResult seeds it, and after that it is replaced by the
     * adapter's list on every selection change.
     */
    private var selectList = ArrayList<PreviewResult>()
    private lateinit var adapter: PreviewResultAdapter
    private lateinit var previewResultList: ArrayList<PreviewResult>
    private lateinit var onConfirmListener: (selectList: ArrayList<PreviewResult>) -> Unit

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_preview_result_tpsl, this, true)
        adapter = PreviewResultAdapter(context)
        findViewById<RecyclerView>(R.id.rv_tpsl).run {
            adapter = this@PreviewResultView.adapter
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(PreviewResultItemDecoration(context, this@PreviewResultView.adapter))
        }
        // Runs on each selection change and reads previewResultList, so setResult must run first.
        // Select-all shows as selected only when every result is chosen, for example 3 of 3. The
        // confirm button is enabled and shows the count only while at least one item is chosen.
        adapter.setOnItemSelectedListener(object: PreviewResultAdapter.OnItemSelectedListener {
            override fun onItemSelect(list: ArrayList<PreviewResult>) {
                findViewById<ImageView>(R.id.iv_select_all_tpsl).run {
                    isSelected = list.size == previewResultList.size
                }
                this@PreviewResultView.selectList = list
                findViewById<TextView>(R.id.tv_confirm_tpsl).run {
                    setClickState(this, this@PreviewResultView.selectList.size != 0)
                }
                if (list.size == 0) {
                    findViewById<TextView>(R.id.tv_confirm_tpsl).run {
                        text = "开始整改"
                    }
                } else {
                    findViewById<TextView>(R.id.tv_confirm_tpsl).run {
                        text = "开始整改(${list.size}项)"
                    }
                }
            }
        })
        findViewById<ImageView>(R.id.iv_select_all_tpsl).run {
            isEnabled = true
        }
        // Flips the icon first, then asks the adapter to select or clear all items to match.
        findViewById<ImageView>(R.id.iv_select_all_tpsl).setOnClickListener {
            it.isSelected = !it.isSelected
            adapter.setAllSelected(it.isSelected)
        }
        findViewById<TextView>(R.id.tv_confirm_tpsl).setOnClickListener {
            onConfirmListener.invoke(selectList)
        }
        findViewById<TextView>(R.id.tv_stop_recording_tpsl).run {
            setOnClickListener {
                // Reuses the confirm listener but passes a new empty list instead of the current
                // selection.
                onConfirmListener.invoke(ArrayList<PreviewResult>())
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun setResult(list: ArrayList<PreviewResult>) {
        this.previewResultList = list
        this.selectList = ArrayList()
        // 需要签名但未签名的环节默认勾选
        list.forEach {
            // An item is checked only with an explicit true for signature needed and an explicit
            // false for signed; every other item is cleared.
            it.isSelect = it.docSignResult == false && it.docSignNeed == true
        }
        adapter.setPreviewResultList(list)
        val passNum = list.filter { it.showPreviewResult && it.isPass }.size
        val noPassNum = list.filter { it.showPreviewResult && !it.isPass }.size
        val needDocSign = list.filter { it.docSignResult == false && it.docSignNeed == true }
        findViewById<ImageView>(R.id.iv_select_all_tpsl).run {
            // Selected only when every result is preselected. An empty list gives 0 == 0, so the
            // icon also shows as selected.
            isSelected = needDocSign.size == this@PreviewResultView.previewResultList.size
        }
        findViewById<TextView>(R.id.tv_result_tpsl).run {
            // Items with showPreviewResult false count in neither tally. For example, 2 passed and
            // 1 failed shows the failure count 1; the pass count appears only when there are no
            // failures.
            text = if (noPassNum == 0) "预检${passNum}项全部通过" else "预检${noPassNum}项不通过"
        }
        findViewById<TextView>(R.id.tv_total_num_tpsl).run {
            text = "全选(" + this@PreviewResultView.previewResultList.size + "项)"
        }
        findViewById<TextView>(R.id.tv_confirm_tpsl).run {
            if (needDocSign.isEmpty()) {
                text = "开始整改"
                setClickState(this, false)
            } else {
                text = "开始整改(${needDocSign.size}项)"
                setClickState(this, true)
                // Seeds the selection, so confirming without touching the list sends the
                // preselected items.
                selectList.addAll(needDocSign)
            }
        }
        findViewById<TextView>(R.id.tv_stop_recording_tpsl).run {
            // Stop is clickable only when no item still needs a signature.
            setClickState(this, needDocSign.isEmpty())
        }
        findViewById<TextView>(R.id.tv_electronic_hint_tpsl).run {
            showVisibility(this, !needDocSign.isEmpty())
            text = Html.fromHtml("注：以下默认勾选环节必须检测通过, 才可<font color='#FF4100'>结束录制</font>")
        }
    }

    /**
     * Hides select-all, the total and stop, which leaves confirm as the only action. Confirm still
     * sends whatever selectList holds, which is empty unless setResult ran.
     */
    fun setEmptyResult() {
        findViewById<ImageView>(R.id.iv_select_all_tpsl).visibility = View.GONE
        findViewById<TextView>(R.id.tv_total_num_tpsl).visibility = View.GONE
        findViewById<TextView>(R.id.tv_stop_recording_tpsl).visibility = View.GONE
        findViewById<TextView>(R.id.tv_confirm_tpsl).run {
            text = "结束录制"
            isSelected = true
        }
        findViewById<TextView>(R.id.tv_result_tpsl).run {
            text = "无预检"
        }
    }

    fun setOnConfirmListener(listener: (selectList: ArrayList<PreviewResult>) -> Unit) {
        onConfirmListener = listener
    }
}
