// Stand-in for the iFlytek MSC SDK (online speech service, not served by any registry): only the members this app calls.
package com.iflytek.cloud;

import android.content.Context;

/**
 * Process-wide registration with the speech service. Parses "key=value,key=value"; an appid is
 * required, otherwise no utility is created and later synthesizers fail to initialise.
 */
public class SpeechUtility {

    private static SpeechUtility utility;

    private final Context context;
    private final String appId;

    private SpeechUtility(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        String appId = null;
        if (params != null) {
            for (String pair : params.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "appid".equals(pair.substring(0, eq).trim())) {
                    appId = pair.substring(eq + 1).trim();
                }
            }
        }
        if (appId == null || appId.isEmpty() || "null".equals(appId)) {
            utility = null;
            return null;
        }
        utility = new SpeechUtility(context == null ? null : context.getApplicationContext(), appId);
        return utility;
    }

    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    public String getAppId() {
        return appId;
    }
}
