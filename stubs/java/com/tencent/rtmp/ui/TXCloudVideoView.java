// Stand-in for the Tencent TRTC SDK's render view (com.tencent.rtmp.ui): a FrameLayout that shows
// which user's picture is bound to it, since the stand-in has no video engine.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TXCloudVideoView extends FrameLayout {

    private final TextView label;
    private String boundUserId;

    public TXCloudVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#333333"));
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Called by TRTCCloud when a stream is rendered here (null: unbound). */
    public void bindStream(String userId, boolean local) {
        boundUserId = userId;
        label.setText(userId == null ? "" : (local ? "本地画面 " : "远端画面 ") + userId);
    }

    public String getBoundUserId() {
        return boundUserId;
    }
}
