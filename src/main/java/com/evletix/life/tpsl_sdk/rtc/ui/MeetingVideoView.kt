package com.evletix.life.tpsl_sdk.rtc.ui

import android.content.Context
import android.view.ViewGroup
import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * 会议成员的视频画面：the TRTC render view of one member. It is built before its tile, remembers
 * the tile's container (setWaitBindGroup) and moves into it on refreshParent.
 */
class MeetingVideoView(context: Context) : TXCloudVideoView(context) {

    private var selfView = false
    private var waitBindGroup: ViewGroup? = null

    /** 是否为本地用户的画面 */
    val isSelfView: Boolean
        get() = selfView

    /** The view the local camera preview is rendered into. */
    val localPreviewView: TXCloudVideoView
        get() = this

    fun setSelfView(isSelf: Boolean) {
        selfView = isSelf
    }

    fun setWaitBindGroup(group: ViewGroup) {
        waitBindGroup = group
    }

    /**
     * 绑定到等待的容器：detaches from any old parent and fills the container given last.
     */
    fun refreshParent() {
        val group = waitBindGroup ?: return
        if (parent === group) return
        (parent as? ViewGroup)?.removeView(this)
        group.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
