/*
 * Full-screen activity that pages through image URLs, passed in the intent extra "preview_pics",
 * in a ViewPager with left and right arrows and a close button. onCreate builds the adapter in
 * initWidget, then hands it the URLs. Arrow visibility is recomputed at start and on every page
 * selection through updateArrow. A slide-in animation runs on open and a slide-out animation runs
 * in finish.
 */
package com.evletix.life.tpsl_sdk.ui

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseActivity

/**
 * 图片预览
 */
class PicturePreviewActivity : BaseActivity() {
    private lateinit var picAdapter: PicturePreviewAdapter

    /**
     * The enter transition is set before super.onCreate, together with the bottom_in_tpsl
     * animation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //动画
        overridePendingTransition(R.anim.bottom_in_tpsl,0)
        super.onCreate(savedInstanceState)
        //全屏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_picture_preview_tpsl)

        //获取图片
        val pics = intent.getStringArrayListExtra("preview_pics")

        // This must run before setPics because picAdapter is lateinit. If the extra is missing,
        // pics!! throws a NullPointerException.
        initWidget()

        //设置图片
        picAdapter.setPics(pics!!)
        //更新箭头
        updateArrow(0)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish, so bottom_out_tpsl is used as the exit animation for this
        // close.
        overridePendingTransition(0,R.anim.bottom_out_tpsl)
    }

    private fun initWidget(){
        picAdapter = PicturePreviewAdapter(this)
        findViewById<ViewPager>(R.id.vp_pic).apply {
            adapter = picAdapter
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // This keeps the arrows in step whether the page changed by swipe or by an arrow
                // click, since setting currentItem also triggers this callback.
                override fun onPageSelected(position: Int) {
                    updateArrow(position)
                }
            })
        }

        //左箭头
        findViewById<ImageView>(R.id.iv_arrow_left).setOnClickListener{
            // Clicks that would leave the range are ignored. On page 0, left gives -1 and nothing
            // happens.
            var index = findViewById<ViewPager>(R.id.vp_pic).currentItem
            index--
            if(index < 0 || index >= picAdapter.count) return@setOnClickListener
            findViewById<ViewPager>(R.id.vp_pic).currentItem = index
        }
        //右箭头
        findViewById<ImageView>(R.id.iv_arrow_right).setOnClickListener{
            var index = findViewById<ViewPager>(R.id.vp_pic).currentItem
            // On the last page, incrementing gives count, which fails the bounds check, so the
            // click does nothing.
            index++
            if(index < 0 || index >= picAdapter.count) return@setOnClickListener
            findViewById<ViewPager>(R.id.vp_pic).currentItem = index
        }
        //关闭
        findViewById<ImageView>(R.id.iv_close).setOnClickListener{
            finish()
        }
    }

    /**
     * 更新箭头
     */
    private fun updateArrow(position: Int){
       // With 0 or 1 pictures both arrows are hidden. Otherwise the first page hides left, the
       // last hides right, and middle pages show both. For example, with 3 pictures, position 2
       // shows left and hides right.
       if(picAdapter.count <= 1){
           findViewById<ImageView>(R.id.iv_arrow_left).visibility = View.INVISIBLE
           findViewById<ImageView>(R.id.iv_arrow_right).visibility = View.INVISIBLE
       }else{
           if(position == 0){
               findViewById<ImageView>(R.id.iv_arrow_left).visibility = View.INVISIBLE
               findViewById<ImageView>(R.id.iv_arrow_right).visibility = View.VISIBLE
           }else if(position == picAdapter.count - 1){
               findViewById<ImageView>(R.id.iv_arrow_left).visibility = View.VISIBLE
               findViewById<ImageView>(R.id.iv_arrow_right).visibility = View.INVISIBLE
           }else{
               findViewById<ImageView>(R.id.iv_arrow_left).visibility = View.VISIBLE
               findViewById<ImageView>(R.id.iv_arrow_right).visibility = View.VISIBLE
           }
       }
    }
}
