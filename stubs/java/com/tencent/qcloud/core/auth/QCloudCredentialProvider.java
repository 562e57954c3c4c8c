// Stand-in for the Tencent Cloud (qcloud) core auth types, which no registry serves: a source of credentials.
package com.tencent.qcloud.core.auth;

public interface QCloudCredentialProvider {
    QCloudCredentials getCredentials() throws Exception;

    void refresh() throws Exception;
}
