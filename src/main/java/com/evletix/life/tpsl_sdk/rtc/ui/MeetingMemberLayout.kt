/*
 * Arranges up to five meeting-member tiles in a weighted grid and routes per-member updates to
 * them by user id. Each MeetingMemberView is kept in an ordered list. Adding or removing a member
 * rebuilds the whole view tree from that list. Volume, location, clickability and icon updates go
 * straight to the matching tile, with no relayout. Delete and transfer-authority taps on a tile
 * reach the ActionListener with that member's id.
 */
package com.evletix.life.tpsl_sdk.rtc.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import com.evletix.life.tpsl_sdk.rtc.model.entity.MemberEntity

class MeetingMemberLayout : LinearLayout {

    private var listener: ActionListener? = null

    /**
     * Inner row or column containers, created anew on each rebuild for three or more members. They
     * are emptied before the rebuild so their old tiles can be re-added to a new parent.
     */
    private var remoteLayout1: LinearLayout? = null

    private var remoteLayout2: LinearLayout? = null

    /**
     * List order decides where each tile is placed.
     */
    private var meetingMemberViews = ArrayList<MeetingMemberView>()


    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    fun setActionListener(listener: ActionListener) {
        this.listener = listener
    }

    /**
     * A new view replaces any tile with the same user id and is appended last, so a re-added
     * member moves to the end. The listener is read when the tap happens, so a listener set later
     * still receives the events.
     */
    fun addMember(entity: MemberEntity, showDeleteIcon: Boolean, showAuthorityIcon: Boolean) {
        val contact = MeetingMemberView(context)
        contact.bind(entity)
        contact.setDeleteIcon(showDeleteIcon) {
            listener?.onDeleteMember(entity.userId)
        }
        contact.setTransferAuthorityIcon(showAuthorityIcon) {
            listener?.onTransferAuthority(entity.userId)
        }
        val meetingMemberView = findMeetingMemberView(entity.userId)
        if (meetingMemberView != null) {
            meetingMemberViews.remove(meetingMemberView)
        }
        meetingMemberViews.add(contact)
        updateMemberLayout()
    }

    /**
     * The old containers and this layout are emptied first because an Android view can have only
     * one parent, and each tile must be detached before it is added again.
     */
    private fun updateMemberLayout() {
        remoteLayout1?.removeAllViews()
        remoteLayout2?.removeAllViews()
        removeAllViews()
        // With 1 member, the tile fills the view. With 2, they sit side by side. With 3, the first
        // is on the left and two are stacked on the right. With 4, they form a 2x2 grid. With 5, a
        // row of two sits over a row of three. With zero or more than five members, the layout
        // stays empty.
        when (meetingMemberViews.size) {
            1 -> {
                addView(meetingMemberViews[0], WIDTH_WEIGHT)
            }
            2 -> {
                orientation = HORIZONTAL
                addView(meetingMemberViews[0], WIDTH_WEIGHT)
                addView(meetingMemberViews[1], WIDTH_WEIGHT)
            }
            3 -> {
                orientation = HORIZONTAL
                addView(meetingMemberViews[0], WIDTH_WEIGHT)
                remoteLayout1 = LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(meetingMemberViews[1], HEIGHT_WEIGHT)
                    addView(meetingMemberViews[2], HEIGHT_WEIGHT)
                }
                addView(remoteLayout1, WIDTH_WEIGHT)
            }
            // The columns take indices 0,2 and 1,3, so the grid reads row by row: 0 and 1 on top,
            // 2 and 3 below.
            4 -> {
                orientation = HORIZONTAL
                remoteLayout1 = LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(meetingMemberViews[0], HEIGHT_WEIGHT)
                    addView(meetingMemberViews[2], HEIGHT_WEIGHT)
                }
                addView(remoteLayout1, WIDTH_WEIGHT)
                remoteLayout2 = LinearLayout(context).apply {
                    orientation = VERTICAL
                    addView(meetingMemberViews[1], HEIGHT_WEIGHT)
                    addView(meetingMemberViews[3], HEIGHT_WEIGHT)
                }
                addView(remoteLayout2, WIDTH_WEIGHT)
            }
            5 -> {
                orientation = VERTICAL
                remoteLayout1 = LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    addView(meetingMemberViews[0], WIDTH_WEIGHT)
                    addView(meetingMemberViews[1], WIDTH_WEIGHT)
                }
                addView(remoteLayout1, HEIGHT_WEIGHT)
                remoteLayout2 = LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    addView(meetingMemberViews[2], WIDTH_WEIGHT)
                    addView(meetingMemberViews[3], WIDTH_WEIGHT)
                    addView(meetingMemberViews[4], WIDTH_WEIGHT)
                }
                addView(remoteLayout2, HEIGHT_WEIGHT)
            }
        }
    }

    /**
     * A linear search that returns the first tile whose id matches.
     */
    private fun findMeetingMemberView(userId: String): MeetingMemberView? {
        for (contact in meetingMemberViews) {
            if (TextUtils.equals(userId, contact.userId)) {
                return contact
            }
        }
        return null
    }

    /**
     * 删除成员
     */
    fun removeMember(userId: String) {
        // An unknown id changes nothing and skips the rebuild.
        if (TextUtils.isEmpty(userId)) {
            return
        }
        val meetingMemberView = findMeetingMemberView(userId)
        if (meetingMemberView != null) {
            meetingMemberViews.remove(meetingMemberView)
            updateMemberLayout()
        }
    }

    /**
     * 隐藏删除图标
     */
    fun dismissDeleteIcon() {
        for (contact in meetingMemberViews) {
            contact.showDeleteIcon(false)
        }
    }

    /**
     * 设置远端用户的可点击性
     * @param userId    用户id
     * @param clickable 是否可点击
     */
    fun setClickable(userId: String, clickable: Boolean) {
        val meetingMemberView = findMeetingMemberView(userId)
        meetingMemberView?.setClickable(clickable)
    }

    /**
     * 显示转让授权图标
     */
    fun showTransferAuthorityIndicator(show: Boolean, userId: String? = null) {
        for (contact in meetingMemberViews) {
            // Every other tile is switched off, so one call moves the indicator to a single
            // member. show=false clears it on all tiles.
            contact.showTransferAuthorityIndicator(show && contact.userId == userId)
        }
    }

    /**
     * 缩小音量条
     */
    fun shrinkVolumeIndicator(shrink: Boolean = true) {
        for (contact in meetingMemberViews) {
            contact.shrinkVolumeIcon(shrink)
        }
    }

    fun updateVolumeIndicator(userId: String, volume: Int) {
        val meetingMemberView = findMeetingMemberView(userId)
        meetingMemberView?.updateVolumeIndicator(volume)
    }

    /**
     * 缩小定位图标
     */
    fun shrinkLocationIndicator(shrink: Boolean = true) {
        for (contact in meetingMemberViews) {
            contact.shrinkLocation(shrink)
        }
    }

    fun setUserGeo(userId: String, location: String) {
        val meetingMemberView = findMeetingMemberView(userId)
        meetingMemberView?.setLocation(location)
    }

    /**
     * 检查成员定位
     * @return 任一成员的 checkLocation() 为 true 时返回 false，否则返回 true
     */
    fun checkGeo(): Boolean {
        for (contact in meetingMemberViews) {
            if (contact.checkLocation()) {
                return false
            }
        }
        return true
    }

    interface ActionListener {

        fun onDeleteMember(userId: String)

        fun onTransferAuthority(userId: String)
    }

    companion object {

        /**
         * Shared weight-1 params. WIDTH_WEIGHT splits space evenly across a horizontal row, and
         * HEIGHT_WEIGHT splits it down a vertical column.
         */
        private val WIDTH_WEIGHT = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)

        private val HEIGHT_WEIGHT = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
    }
}
