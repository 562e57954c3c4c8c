/*
 * Redirect helpers: needRedirects accepts status codes 301, 302 and 307, and getLocation reads the
 * redirect target and makes a path-only value absolute.
 */
package com.galretix.mini.sdk;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 判断一次有效的重定向
 */
class BeidouHttpURLConnectionHelper {

    private static final int HTTP_307 = 307;

    static boolean needRedirects(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HTTP_307;
    }

    /**
     * Tries the "Location" header, then "location". A value without an http or https prefix is
     * joined to the origin's scheme and authority, so "/next" against an https origin on port 8080
     * becomes https, that host and port, then "/next". Returns null for a null connection, an
     * empty origin or a missing header. Throws when the origin cannot be parsed.
     */
    static String getLocation(HttpURLConnection connection, String originUrl)
            throws MalformedURLException {
        if (connection != null && !TextUtils.isEmpty(originUrl)) {
            String location = connection.getHeaderField("Location");
            if (TextUtils.isEmpty(location)) {
                location = connection.getHeaderField("location");
            }
            if (TextUtils.isEmpty(location)) {
                return null;
            }
            if (!(location.startsWith("http://") || location.startsWith("https://"))) {
                URL origUrl = new URL(originUrl);
                location = origUrl.getProtocol() + "://" + origUrl.getAuthority() + location;
            }
            return location;
        }
        return null;
    }

}
