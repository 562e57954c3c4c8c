/*
 * Wraps the picker library's TimePickerBuilder to show a year, month and day wheel inside a custom
 * layout with cancel and complete buttons. showCertiValidityPeriodSelectView works out a range
 * starting today and delegates to showDateSelectView, which builds the picker, wires it and shows
 * it at once. The chosen date reaches the caller only through OnTimeSelectedListener. The last
 * built picker is kept in a field so the button handlers can reach it.
 */
package com.evletix.life.tpsl_sdk.ui

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnDismissListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.evletix.life.tpsl_sdk.R
import java.util.Calendar
import java.util.Date

/**
 * 选择器
 */
class PickerView {
    /**
     * Each call to showDateSelectView replaces this field, so the cancel and complete handlers act
     * on whichever picker was built most recently.
     */
    private var tpvBirthday: TimePickerView? = null
    private var onTimeSelectListener: OnTimeSelectedListener? = null

    /**
     * 选择时间回调
     */
    interface OnTimeSelectedListener {
        fun onTimeSelect(date: Date?)
    }

    /**
     * 选择证件有效期
     * @param activity
     * @param listener                      选择时间回调
     * @param onDismissListener             消失监听
     */
    fun showCertiValidityPeriodSelectView(activity: Activity?,listener: OnTimeSelectedListener?,onDismissListener: OnDismissListener?){
        //当前年月日
        val now = Calendar.getInstance()
        // now and start are both the current moment, so today is both the preselected date and the
        // earliest allowed date. end is 100 years later; if the current year is Y, the range runs
        // from Y to Y + 100.
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        end.add(Calendar.YEAR,100)
        showDateSelectView(activity,now,start,end,listener,onDismissListener)
    }

    /**
     * 展示日期选择器
     * @param activity
     * @param selectedDate 默认显示的日期
     * @param startDate    可选择的最小日期
     * @param endDate      可选择的最大日期
     * @param listener                      选择时间回调
     * @param onDismissListener             消失监听
     */
    fun showDateSelectView(activity: Activity?,
                           selectedDate: Calendar?,
                           startDate: Calendar?,
                           endDate: Calendar?,
                           listener: OnTimeSelectedListener?,
                           onDismissListener: OnDismissListener?
    ){
        onTimeSelectListener = listener
        // The library callback only forwards the date to listener, which may be null. It fires
        // when returnData() is called, and only the complete button does that.
        tpvBirthday = TimePickerBuilder(activity,
            OnTimeSelectListener { date, v -> listener?.onTimeSelect(date) })
            .setType(booleanArrayOf(true,true,true,false,false,false))
            .setDate(selectedDate) //设置选中的时间
            .setRangDate(startDate,endDate) //时间选择范围
            .setContentTextSize(20) //滚轮的文字大小
            .isCenterLabel(false) //若设置为true，则只会在中间的item后面显示label, 若设置为false, 则会按照排列顺序顺次显示label
            .setLabel("年","月","日","","","") //单位、标签设置
            .setTextColorCenter(Color.BLACK) //设置选中项的字体颜色
            .setDividerColor(Color.parseColor("#f0f0f0")) //分割线颜色
            .setLayoutRes(R.layout.layout_custom_picker_view_one_tpsl,CustomListener { v: View ->
                v.findViewById<View>(R.id.tv_custom_picker_view_btn_cancel).setOnClickListener{
                    // Cancel closes the picker without calling returnData, so the listener is not
                    // called.
                    tpvBirthday?.dismiss()
                }
                v.findViewById<View>(R.id.tv_custom_picker_view_btn_complete).setOnClickListener{
                    // returnData() passes the wheel's current date to the OnTimeSelectListener
                    // above; after that, dismiss closes the picker.
                    tpvBirthday?.returnData()
                    tpvBirthday?.dismiss()
                }
            }).build()
            .apply {
                //消失监听
                setOnDismissListener(onDismissListener)
                //展示
                show()
            }
    }

}
