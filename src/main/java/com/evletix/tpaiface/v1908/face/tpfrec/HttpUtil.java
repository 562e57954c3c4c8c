package com.evletix.tpaiface.v1908.face.tpfrec;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Makes the HTTP clients of the face database requests (HttpPoster).
 */
public class HttpUtil {
    static final int CONNECT_TIMEOUT_MS = 10000;
    static final int SOCKET_TIMEOUT_MS = 30000;

    private static HttpUtil instance;

    public static synchronized HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    /**
     * A new client with connect and read timeouts; the system proxy settings apply.
     */
    public HttpClient createHttpClient() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build();
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .useSystemProperties()
                .build();
    }
}
