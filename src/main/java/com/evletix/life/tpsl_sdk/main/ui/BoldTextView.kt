/*
 * TextView that marks its selected state by text style: 20sp bold while selected, and 14sp regular
 * otherwise.
 */
package com.evletix.life.tpsl_sdk.main.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

class BoldTextView : TextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected) {
            // The size is in scaled pixels, so it also follows the user's font scale setting.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.DEFAULT_BOLD
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.DEFAULT
        }
    }

}
