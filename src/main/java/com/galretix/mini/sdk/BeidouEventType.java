/*
 * Bit-flag constants for auto-collected event kinds, plus enum Event, which pairs each flag with a
 * constant and maps event-name strings to it. The flags are distinct powers of two, so they can be
 * combined into one mask: TYPE_APP_CLICK | TYPE_APP_PAGEVIEW = 4 | 8 = 12.
 */
package com.galretix.mini.sdk;

import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * 数据类型
 */
public final class BeidouEventType {

    public static final int TYPE_NONE = 0;
    @Deprecated
    public static final int TYPE_APP_LAUNCH = 1;
    @Deprecated
    public static final int TYPE_APP_CLOSE = 1 << 1;
    public static final int TYPE_APP_CLICK = 1 << 2;
    public static final int TYPE_APP_PAGEVIEW = 1 << 3;
    @Deprecated
    public static final int TYPE_APP_PAGEVIEWSTAY = 1 << 4;

    public enum Event {
        APP_LAUNCH(TYPE_APP_LAUNCH),
        APP_CLOSE(TYPE_APP_CLOSE),
        APP_CLICK(TYPE_APP_CLICK),
        APP_PAGEVIEW(TYPE_APP_PAGEVIEW),
        APP_PAGEVIEWSTAY(TYPE_APP_PAGEVIEWSTAY);

        private final int eventValue;

        public int getEventValue() {
            return eventValue;
        }

        Event(int eventValue) {
            this.eventValue = eventValue;
        }

        /**
         * An instance method, so it needs an existing constant to call it on. TextUtils.isEmpty
         * guards null before the switch. Names not listed, such as "_sign_up", return null.
         */
        @Nullable
        Event fromName(String eventName) {
            if (TextUtils.isEmpty(eventName)) {
                return null;
            }
            switch (eventName) {
                case BeidouEventConstant.EVENT_TYPE_LAUNCH:
                    return APP_LAUNCH;
                case BeidouEventConstant.EVENT_TYPE_CLICK:
                    return APP_CLICK;
                case BeidouEventConstant.EVENT_TYPE_PAGE_STAY:
                    return APP_PAGEVIEWSTAY;
                case BeidouEventConstant.EVENT_TYPE_CLOSE:
                    return APP_CLOSE;
                case BeidouEventConstant.EVENT_TYPE_PAGE_VIEW:
                    return APP_PAGEVIEW;
            }
            return null;
        }
    }

}
