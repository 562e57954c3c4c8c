/*
 * Binds the header of the policy detail list. It writes a three-line applicant summary: name with
 * mapped gender, birthday, then the mapped certificate type with the number from
 * StringUtils.addSpace4IdNo. When fromDetail is false, the photo area is hidden and binding stops
 * there. Otherwise, a stored uri is loaded into the photo view and its hint is hidden. Without a
 * uri, the placeholder icon and the hint are shown.
 */
package com.evletix.life.tpsl_sdk.detail.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.utils.MappingUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils

class PolicyDetailHeaderHolder(private val view: View) :
    RecyclerView.ViewHolder(view) {

    val ivPic: ImageView = view.findViewById(R.id.iv_idPic_tpsl)
    val llHint: LinearLayout = view.findViewById(R.id.ll_hint_tpsl)
    val rlTakePic: RelativeLayout = view.findViewById(R.id.rl_take_pic_tpsl)
    val tvApplicant: TextView = view.findViewById(R.id.tv_applicant_tpsl)
    val rlRoot: RelativeLayout = view.findViewById(R.id.rl_root_header_tpsl)

    @SuppressLint("SetTextI18n")
    fun bind(item: PolicyDetailAdapter.HeaderItem,fromDetail:Boolean = true) {
        tvApplicant.text =
            "投保人 " + item.applicant.name + " (${MappingUtils.mapGender2String(item.applicant.gender)})\n" +
                    "出生日期 ${item.applicant.birthday}\n" +
                    "${MappingUtils.mapCertiType2String(item.applicant.certiType)} ${StringUtils.addSpace4IdNo(
                        item.applicant.certiCode
                    )}"
        //如果不是详情页，则不显示拍摄
        if(!fromDetail){
            // Returning here skips all image handling, so outside the detail page the photo view
            // is never loaded.
            rlTakePic.visibility = View.GONE
            return
        }
        if (item.uri != null) {
            // Clears whatever image the reused view held before Glide loads the new one.
            ivPic.setImageURI(null)
            // Glide bypasses both the memory and disk caches, so a new photo saved under the same
            // uri is decoded again, not served from cache. On a load error it falls back to the
            // placeholder icon.
            Glide.with(view.context).load(item.uri).error(R.drawable.icon_id_pic_tpsl).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(ivPic)
            llHint.visibility = View.GONE
        } else {
            ivPic.setImageResource(R.drawable.icon_id_pic_tpsl)
            llHint.visibility = View.VISIBLE
        }
    }

}
