/*
 * A LinearLayout compound view that inflates the insured-person detail layout, then fills it
 * through setInsured with labelled rows for name, gender, birth date, certificate type and
 * certificate number. Each call to setInsured first empties the info container, so repeated calls
 * replace the rows instead of adding to them. When a Uri is given, Glide loads the ID picture with
 * memory and disk caching both off and falls back to the default drawable on error. The listener
 * argument decides the picture section's fate: without one, that section is passed to
 * showVisibility with false.
 */
package com.evletix.life.tpsl_sdk.detail.ui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.addItemView
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.service.model.Insured
import com.evletix.life.tpsl_sdk.utils.MappingUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils

class InsuredView : LinearLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int)
            : super(context, attributeSet, defStyleAttr) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_policy_detail_insured_tpsl, this, true)
        // The default drawable is set at inflation, so the picture slot shows it before setInsured
        // runs or when no Uri is ever passed.
        findViewById<ImageView>(R.id.iv_idPic_tpsl).setImageResource(R.drawable.icon_id_pic_tpsl)
    }

    fun setInsured(insured: Insured,
                   uri: Uri?,
                   listener: (() -> Unit)? = null) {
        // Emptying the container first keeps rows from piling up across repeated setInsured calls.
        findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).removeAllViews()

        // Each row is built with the container's context, and the order of the addItemView calls
        // is the order the rows appear on screen.
        val nameItem = PolicyDetailSingleItemView(findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).context)
        nameItem.setProperty("被保人姓名", insured.name)
        findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).addItemView(nameItem)

        val genderItem = PolicyDetailSingleItemView(findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).context)
        genderItem.setProperty("被保人性别", MappingUtils.mapGender2String(insured.gender))
        findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).addItemView(genderItem)

        val birthdayItem = PolicyDetailSingleItemView(findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).context)
        birthdayItem.setProperty("出生日期", insured.birthday)
        findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).addItemView(birthdayItem)

        val typeItem = PolicyDetailSingleItemView(findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).context)
        typeItem.setProperty("证件类型", MappingUtils.mapCertiType2String(insured.certiType))
        findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).addItemView(typeItem)

        val idItem = PolicyDetailSingleItemView(findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).context)
        // The raw certiCode is not shown directly; it goes through StringUtils.addSpace4IdNo
        // first.
        idItem.setProperty("证件号码", StringUtils.addSpace4IdNo(insured.certiCode))
        findViewById<LinearLayout>(R.id.ll_insured_info_tpsl).addItemView(idItem)

        if (uri != null) {
            // The current image is cleared before Glide starts. With both caches skipped, the Uri
            // is fetched afresh on every call. The hint is hidden only in this branch, and a later
            // call with a null Uri does not show it again.
            findViewById<ImageView>(R.id.iv_idPic_tpsl).setImageURI(null)
            Glide.with(context)
                .load(uri)
                .error(R.drawable.icon_id_pic_tpsl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(findViewById<ImageView>(R.id.iv_idPic_tpsl))
            findViewById<LinearLayout>(R.id.ll_hint_tpsl).visibility = View.GONE
        }

        // Only a non-null listener makes the picture clickable. This method never sets the
        // section's visibility back, so a null listener's effect persists over later calls.
        if (listener == null) {
            showVisibility(findViewById<LinearLayout>(R.id.ll_idPic_tpsl), false)
        } else {
            findViewById<ImageView>(R.id.iv_idPic_tpsl).setOnClickListener {
                listener()
            }
        }
    }
}
