// Stand-in for the Tencent COS Android SDK, which no registry serves: signs a request with the temporary
// credentials in the documented COS XML API form (HMAC-SHA1, "Authorization: q-sign-algorithm=sha1&..."),
// and sends the session token as x-cos-security-token.
package com.tencent.cos.xml.transfer;

import com.tencent.qcloud.core.auth.QCloudCredentials;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Request;

final class CosSigner {
    private CosSigner() {
    }

    static Request sign(Request request, QCloudCredentials credentials) throws Exception {
        String keyTime;
        if (credentials instanceof QCloudLifecycleCredentials) {
            keyTime = ((QCloudLifecycleCredentials) credentials).getKeyTime();
        } else {
            long now = System.currentTimeMillis() / 1000;
            keyTime = now + ";" + (now + 600);
        }
        HttpUrl url = request.url();
        List<String> paramKeys = new ArrayList<>();
        for (String name : url.queryParameterNames()) {
            paramKeys.add(encode(name).toLowerCase(Locale.ROOT));
        }
        Collections.sort(paramKeys);
        StringBuilder params = new StringBuilder();
        for (String key : paramKeys) {
            String value = null;
            for (String name : url.queryParameterNames()) {
                if (encode(name).toLowerCase(Locale.ROOT).equals(key)) {
                    value = url.queryParameter(name);
                }
            }
            if (params.length() > 0) {
                params.append('&');
            }
            params.append(key).append('=').append(value == null ? "" : encode(value));
        }
        String headers = "host=" + encode(url.host());
        String httpString = request.method().toLowerCase(Locale.ROOT) + "\n" + url.encodedPath() + "\n"
                + params + "\n" + headers + "\n";
        String stringToSign = "sha1\n" + keyTime + "\n" + hex(MessageDigest.getInstance("SHA-1")
                .digest(httpString.getBytes(StandardCharsets.UTF_8))) + "\n";
        String signKey = hex(hmac(credentials.getSecretKey(), keyTime));
        String signature = hex(hmac(signKey, stringToSign));
        String authorization = "q-sign-algorithm=sha1&q-ak=" + credentials.getSecretId()
                + "&q-sign-time=" + keyTime + "&q-key-time=" + keyTime
                + "&q-header-list=host&q-url-param-list=" + String.join(";", paramKeys)
                + "&q-signature=" + signature;
        Request.Builder builder = request.newBuilder().header("Authorization", authorization);
        if (credentials instanceof SessionQCloudCredentials) {
            String token = ((SessionQCloudCredentials) credentials).getToken();
            if (token != null) {
                builder.header("x-cos-security-token", token);
            }
        }
        return builder.build();
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static byte[] hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
