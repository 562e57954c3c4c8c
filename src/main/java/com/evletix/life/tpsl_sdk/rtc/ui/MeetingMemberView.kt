/*
 * Shows one meeting participant as a black tile. bind takes a MemberEntity, records its user id
 * and hands the inner container to the entity's video view, while public setters toggle the
 * overlay icons for volume, delete, transfer authority and location. The layout is inflated once
 * in init, which both constructors reach. Volume updates are edge-triggered against the value kept
 * in lastVolume, so the mute icon and the animated indicator swap only when the level crosses the
 * threshold. The shrink methods switch icons, text and margins between a small size and a full
 * size, and each small value is half of the full one.
 */
package com.evletix.life.tpsl_sdk.rtc.ui

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.rtc.model.entity.MemberEntity
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import kotlinx.android.synthetic.main.layout_meeting_member_tpsl.view.*

class MeetingMemberView : RelativeLayout {

    // Copied from the bound entity's video view in bind.
    private var isSelfView: Boolean = false

    // Volume from the previous updateVolumeIndicator call; it starts at 0, so the first reading at
    // or above the threshold counts as a rise.
    private var lastVolume: Int = 0

    // Only bind changes it, so it stays empty until the first bind.
    var userId: String = ""
        private set

    constructor(
            context: Context,
            attributeSet: AttributeSet?,
    ):super(context,attributeSet) {
        init()
    }

    constructor(context: Context):this(context,null)

    companion object {

        /**
         * 音量阈值(达到/超过当前值显示音量指示器，否则显示静音图标)
         */
        private const val VOLUME_THRESHOLD = 10
    }

    // Inflates the member layout with this view as parent and attaches it, then sets the mute
    // image and has Glide load the animated volume GIF into the indicator.
    private fun init() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_meeting_member_tpsl, this, true)
        this.setBackgroundColor(Color.BLACK)
        iv_volume_mute_tpsl.setImageResource(R.drawable.icon_volume_mute_tpsl)
        Glide.with(context)
            .load(R.drawable.gif_volume_indicator_tpsl)
            .into(iv_volume_indicator_tpsl)
    }

    /**
     * 设置删除用户按钮可见性及其点击事件
     */
    fun setDeleteIcon(showIcon: Boolean, listener: (() -> Unit)? = null) {
        iv_delete_user_tpsl.apply {
            showVisibility(showIcon)
            setOnClickListener {
                listener?.invoke()
            }
        }
    }

    /**
     * 设置转让权限按钮可见性及其点击事件
     */
    fun setTransferAuthorityIcon(showIcon: Boolean, listener: (() -> Unit)? = null) {
        iv_transfer_authority_tpsl.showVisibility(showIcon)
        setOnClickListener {
            listener?.invoke()
        }
    }

    /**
     * 绑定数据
     */
    fun bind(entity: MemberEntity) {
        this.userId = entity.userId
        // Hands this tile's container to the entity's video view; the clear below then removes any
        // children left from a previously bound member.
        entity.meetingVideoView.setWaitBindGroup(fl_container_tpsl)
        this.isSelfView = entity.meetingVideoView.isSelfView
        fl_container_tpsl.removeAllViews()
    }

    /**
     * 是否显示踢人图标
     */
    fun showDeleteIcon(show: Boolean) {
        iv_delete_user_tpsl.showVisibility(show)
    }

    fun showTransferAuthorityIndicator(show: Boolean) {
        iv_transfer_authority_tpsl.showVisibility(show)
    }

    /**
     * 音量图标收缩/还原
     */
    fun shrinkVolumeIcon(shrink: Boolean) {
        // Both volume icons get the same square size: 20 dp is converted to pixels, or 10 dp when
        // shrunk; reassigning layoutParams makes the new size take effect.
        val scale = if (shrink) 10 else 20
        val scalePx = DisplayUtils.dip2px(context, scale.toFloat())
        iv_volume_indicator_tpsl.layoutParams = iv_volume_indicator_tpsl.layoutParams.apply {
            width = scalePx
            height = scalePx
        }
        iv_volume_mute_tpsl.layoutParams = iv_volume_mute_tpsl.layoutParams.apply {
            width = scalePx
            height = scalePx
        }
    }

    /**
     * 位置框收缩/还原
     */
    fun shrinkLocation(shrink: Boolean) {
        // 位置图标本身宽高
        val locationIconSize = DisplayUtils.dip2px(context, if (shrink) 8f else 16f)
        // 位置文字字体
        val locationTextSize = DisplayUtils.dip2px(context, if (shrink) 6f else 12f)
        // 位置文字最大宽度
        val locationMaxTextWidth = DisplayUtils.dip2px(context, if (shrink) 60f else 120f)
        // 位置框与本视图左侧间距
        val locationLeftMargin = DisplayUtils.dip2px(context, if (shrink) 14f else 28f)
        // 位置框与本视图底部间距
        val locationBottomMargin = DisplayUtils.dip2px(context, if (shrink) 2f else 4f)
        iv_location_tpsl.layoutParams = iv_location_tpsl.layoutParams.apply {
            width = locationIconSize
            height = locationIconSize
        }
        tv_location_tpsl.let {
            it.maxWidth = locationMaxTextWidth
            // dip2px already returned pixels, so the size is applied in COMPLEX_UNIT_PX rather
            // than sp; for example, a shrunk tile gets 6 dp worth of pixels.
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, locationTextSize.toFloat())
            it.ellipsize = TextUtils.TruncateAt.END
        }
        val params = ll_location_tpsl.layoutParams as LayoutParams
        params.leftMargin = locationLeftMargin
        params.bottomMargin = locationBottomMargin
        ll_location_tpsl.layoutParams = params
    }

    /**
     * 转让权限图标收缩/还原
     */
    fun shrinkTransferAuthorityIcon(shrink: Boolean) {
        // A hidden icon keeps its current size.
        if (iv_transfer_authority_tpsl.visibility == View.GONE) {
            return
        }
        val scale = if (shrink) 10 else 20
        val scalePx = DisplayUtils.dip2px(context, scale.toFloat())
        iv_transfer_authority_tpsl.layoutParams = iv_transfer_authority_tpsl.layoutParams.apply {
            width = scalePx
            height = scalePx
        }
    }

    /**
     * 更新音量提示
     */
    fun updateVolumeIndicator(volume: Int) {
        // lastVolume + 1 <= threshold means the last reading was at most 9. Example: last 5, now
        // 12 shows the indicator; last 15, now 3 shows the mute icon; last 12, now 15, or last 4,
        // now 7, changes nothing.
        if ((lastVolume + 1) <= VOLUME_THRESHOLD && volume >= VOLUME_THRESHOLD) {
            // 音量由阈值以下升至阈值及以上：显示音量指示器、隐藏静音图标
            iv_volume_indicator_tpsl.showVisibility(true)
            iv_volume_mute_tpsl.showVisibility(false)
        } else {
            // 音量由阈值及以上降至阈值以下：隐藏音量指示器、显示静音图标
            if ((volume + 1) <= VOLUME_THRESHOLD && lastVolume >= VOLUME_THRESHOLD) {
                iv_volume_indicator_tpsl.showVisibility(false)
                iv_volume_mute_tpsl.showVisibility(true)
            }
        }
        // Stored on every call, even when no icon changed, so the next call compares against this
        // reading.
        lastVolume = volume
    }

    fun setLocation(location: String) {
        // The location box becomes visible on the first location set, and this method never hides
        // it again.
        if (ll_location_tpsl.visibility == View.GONE) {
            ll_location_tpsl.visibility = View.VISIBLE
        }
        tv_location_tpsl.text = location
    }

    fun checkLocation(): Boolean {
        // True when no location text has been set yet, or when an empty one was set.
        return tv_location_tpsl.text.isNullOrEmpty()
    }

}
