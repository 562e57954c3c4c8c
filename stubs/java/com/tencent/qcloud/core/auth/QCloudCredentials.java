// Stand-in for the Tencent Cloud (qcloud) core auth types, which no registry serves: only what the app's
// upload code and the COS stand-in use.
package com.tencent.qcloud.core.auth;

/** A secret id / secret key pair used to sign requests. */
public interface QCloudCredentials {
    String getSecretId();

    String getSecretKey();
}
