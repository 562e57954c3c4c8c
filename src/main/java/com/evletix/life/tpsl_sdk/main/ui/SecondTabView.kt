/*
 * A horizontal tab that inflates its own child layout and restyles its icon, number label colour
 * and background whenever its selected state changes. The view's tag picks which of three style
 * sets is applied, and setText changes only the label's text. The tag has to be a String before
 * setSelected runs, since the cast throws otherwise.
 */
package com.evletix.life.tpsl_sdk.main.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evletix.life.tpsl_sdk.R

class SecondTabView : LinearLayout {
    /**
     * Mirrors the last value passed to setSelected and is read back by getSelected.
     */
    private var select: Boolean = false

    /**
     * JvmOverloads generates one-, two- and three-argument constructors. This lets the view be
     * created from code or inflated from XML with a Context and AttributeSet.
     */
    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attributeSet, defStyleAttr) {
        init()
    }

    private fun init() {
        val mInflater = LayoutInflater.from(context)
        // attachToRoot is true, so the inflated children sit directly under this LinearLayout, and
        // the findViewById calls below find them in this view's own tree.
        mInflater.inflate(R.layout.layout_second_tab_tpsl, this, true)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        select = selected
        // A null or non-String tag makes the cast throw. A String other than the three handled
        // ones only stores the state and leaves the look unchanged.
        when(tag as String){
            "W"->
                if (selected){
                    findViewById<ImageView>(R.id.iv_icon_tpsl).setImageResource(R.drawable.icon_pending_selected_tpsl)
                    findViewById<TextView>(R.id.tv_num_tpsl).setTextColor(Color.parseColor("#1FC3F9"))
                    setBackgroundResource(R.drawable.bg_pending_selected_tpsl)
                }else{
                    findViewById<ImageView>(R.id.iv_icon_tpsl).setImageResource(R.drawable.icon_pending_unselected_tpsl)
                    findViewById<TextView>(R.id.tv_num_tpsl).setTextColor(Color.parseColor("#666666"))
                    setBackgroundResource(R.drawable.bg_pending_unselected_tpsl)
                }
            "L"->
                if (selected){
                    findViewById<ImageView>(R.id.iv_icon_tpsl).setImageResource(R.drawable.icon_rectification_selected_tpsl)
                    findViewById<TextView>(R.id.tv_num_tpsl).setTextColor(Color.parseColor("#FF7614"))
                    setBackgroundResource(R.drawable.bg_rectification_selected_tpsl)
                }else{
                    findViewById<ImageView>(R.id.iv_icon_tpsl).setImageResource(R.drawable.icon_rectification_unselected_tpsl)
                    findViewById<TextView>(R.id.tv_num_tpsl).setTextColor(Color.parseColor("#666666"))
                    setBackgroundResource(R.drawable.bg_pending_unselected_tpsl)
                }
            "K"->
                if (selected){
                    findViewById<ImageView>(R.id.iv_icon_tpsl).setImageResource(R.drawable.icon_upload_selected_tpsl)
                    findViewById<TextView>(R.id.tv_num_tpsl).setTextColor(Color.parseColor("#FF29CB"))
                    setBackgroundResource(R.drawable.bg_upload_selected_tpsl)
                }else{
                    findViewById<ImageView>(R.id.iv_icon_tpsl).setImageResource(R.drawable.icon_upload_unselected_tpsl)
                    findViewById<TextView>(R.id.tv_num_tpsl).setTextColor(Color.parseColor("#666666"))
                    setBackgroundResource(R.drawable.bg_pending_unselected_tpsl)
                }
        }
    }

    /**
     * Returns the field that the override keeps in step with super.setSelected.
     */
    fun getSelected(): Boolean {
        return select
    }

    fun setText(text: String){
        // Only the label text changes here; the colour is still set by setSelected, so text and
        // style can be updated in either order.
        findViewById<TextView>(R.id.tv_num_tpsl).text = text
    }
}
