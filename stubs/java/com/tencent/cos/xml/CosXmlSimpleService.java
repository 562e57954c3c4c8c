// Stand-in for the Tencent COS Android SDK (com.tencent.cos.xml), which no registry serves: the service object
// holding config, credentials and the HTTP client (OkHttp) over which the transfer classes talk to the bucket host.
// TLS trusts the JVM's default trust store (cacerts, or the file named by -Djavax.net.ssl.trustStore) and checks the
// host name against the certificate, as a real client would.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CosXmlSimpleService {
    private final Context context;
    private final CosXmlServiceConfig config;
    private final QCloudCredentialProvider credentialProvider;
    private final OkHttpClient client;

    public CosXmlSimpleService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
        this.context = context == null ? null : context.getApplicationContext();
        this.config = config;
        this.credentialProvider = credentialProvider;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        X509TrustManager trustManager = defaultTrustManager();
        if (trustManager != null) {
            try {
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, new TrustManager[]{trustManager}, null);
                builder.sslSocketFactory(tls.getSocketFactory(), trustManager);
            } catch (Exception e) {
                // keep OkHttp's own platform defaults
            }
        }
        this.client = builder.build();
    }

    /** The JDK's PKIX trust manager over the default trust store; null where there is none (then OkHttp's own). */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory;
            try {
                factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            } catch (Exception noSunJsse) {
                factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            }
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            // fall through
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    public CosXmlServiceConfig getConfig() {
        return config;
    }

    public QCloudCredentialProvider getCredentialProvider() {
        return credentialProvider;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /** Base URL of a bucket, without trailing slash. */
    public String getBucketUrl(String bucket) {
        return config.getProtocol() + "://" + config.getHost(bucket);
    }
}
