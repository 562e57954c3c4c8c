/*
 * Supplies one fixed set of temporary session credentials to the Tencent Cloud SDK by extending
 * its lifecycle credential provider.
 */
package com.evletix.life.tpsl_sdk.upload.service

import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials
import com.tencent.qcloud.core.auth.SessionQCloudCredentials

class CredentialProvider(
    private val secretId: String,
    private val secretKey: String,
    private val sessionToken: String,
    private val startTime: Long,
    private val expiredTime: Long,
) : BasicLifecycleCredentialProvider() {

    /**
     * Creates a new SessionQCloudCredentials on each call, always from the constructor values, so
     * every refresh carries the same start and expiry times.
     */
    override fun fetchNewCredentials(): QCloudLifecycleCredentials {
        return SessionQCloudCredentials(
            secretId,
            secretKey,
            sessionToken,
            startTime,
            expiredTime
        )
    }
}
