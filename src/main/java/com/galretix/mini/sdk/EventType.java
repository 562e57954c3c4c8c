/*
 * Maps each event kind to the type string it carries and back: each constant stores its string and
 * two flags, and fromType reverses getEventType for the four known strings.
 */
package com.galretix.mini.sdk;

import android.text.TextUtils;

public enum EventType {
    COLLECT("track", true, false),
    COLLECT_SIGNUP("track_signup", true, false),
    COLLECT_SIGNIN("track_signin", true, false),
    TRACK_LOGOUT("track_logout", true, false);

    EventType(String eventType, boolean collect, boolean profile) {
        this.eventType = eventType;
        this.collect = collect;
        this.profile = profile;
    }
    private String eventType;
    private boolean collect;
    private boolean profile;


    public String getEventType() {
        return eventType;
    }

    public boolean isCollect() {
        return collect;
    }

    /**
     * Compares with TextUtils.equals, so a null type matches no branch; null and any unknown
     * string, such as "track_login", return null, so callers must check the result.
     */
    public static EventType fromType(String type) {
        if (TextUtils.equals("track", type)) {
            return EventType.COLLECT;
        } else if (TextUtils.equals("track_signup", type)) {
            return EventType.COLLECT_SIGNUP;
        } else if (TextUtils.equals("track_signin", type)) {
            return EventType.COLLECT_SIGNIN;
        } else if (TextUtils.equals("track_logout", type)) {
            return EventType.TRACK_LOGOUT;
        }
        return null;
    }
}
