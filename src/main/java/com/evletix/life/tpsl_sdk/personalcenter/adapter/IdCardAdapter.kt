/*
 * A PagerAdapter that shows one page per CertiFileInfo, loading its fileUrl into an image with
 * Glide. setFileInfos swaps the list and notifies the pager. Because getItemPosition returns
 * POSITION_NONE, every page is rebuilt after each change. Each page object is the inflated view
 * itself, which is what isViewFromObject and destroyItem rely on.
 */
package com.evletix.life.tpsl_sdk.personalcenter.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.personalcenter.service.model.CertiFileInfo

import java.util.ArrayList

/**
 * 我的—编辑个人信息 修改身份信息 历史身份信息 adapter
 */
class IdCardAdapter(private val context: Context) : PagerAdapter() {

    /**
     * Stays null until setFileInfos is called, so the pager shows zero pages.
     */
    private var fileInfos: ArrayList<CertiFileInfo>? = null

    fun setFileInfos(fileInfos: ArrayList<CertiFileInfo>) {
        this.fileInfos = fileInfos
        notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return this.fileInfos?.size ?: 0
    }

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        if (`object` is View) container.removeView(`object`)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // A null list or out-of-range position yields an empty path, so the page is inflated with
        // no image.
        val pathUrl = if (fileInfos == null || fileInfos!!.size <= position || position < 0) {
            ""
        } else {
            fileInfos!![position].fileUrl
        }

        @SuppressLint("InflateParams")
        val idcardView = View.inflate(context, R.layout.layout_personal_center_id_card_item_tpsl, null)

        val imageView: ImageView = idcardView.findViewById(R.id.iv_pic)
        if (!TextUtils.isEmpty(pathUrl)) {
            Glide.with(context).load(pathUrl).into(imageView)
        }

        // The view is added here and removed again in destroyItem.
        container.addView(idcardView)
        return idcardView
    }
}
