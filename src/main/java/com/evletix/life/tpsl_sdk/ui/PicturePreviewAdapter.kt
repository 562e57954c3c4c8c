/*
 * PagerAdapter that makes one page per image URL and loads it with Glide into iv_pic. Each page's
 * view is also its key object: it is added to the container in instantiateItem and removed in
 * destroyItem.
 */
package com.evletix.life.tpsl_sdk.ui

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.evletix.life.tpsl_sdk.R

class PicturePreviewAdapter(private val context:Context): PagerAdapter() {
    private var pics:ArrayList<String>? = null

    fun setPics(pics:ArrayList<String>){
        this.pics = pics
        notifyDataSetChanged()
    }

    /**
     * Plain equality works here because instantiateItem returns the inflated view itself as the
     * key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    /**
     * If setPics was never called, the pager has no pages.
     */
    override fun getCount(): Int {
        return pics?.size ?: 0
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        if(`object` is View){
            container.removeView(`object`)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // An out-of-range position or a missing list gives an empty URL, and the page is still
        // added without loading any image.
        val url = if(pics != null && pics!!.size > position && position >= 0) pics!![position] else ""

        val v = View.inflate(context,R.layout.layout_picture_preview_item_tpsl,null)
        val pic = v.findViewById<ImageView>(R.id.iv_pic)

        //设置图片
        if(!TextUtils.isEmpty(url)){
            Glide.with(context).load(url).into(pic)
        }

        container.addView(v)

        return v
    }
}
