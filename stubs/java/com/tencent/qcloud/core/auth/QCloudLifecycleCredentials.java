// Stand-in for the Tencent Cloud (qcloud) core auth types, which no registry serves: credentials with a lifetime.
package com.tencent.qcloud.core.auth;

public interface QCloudLifecycleCredentials extends QCloudCredentials {
    /** Key time of the credentials, "start;end" in epoch seconds. */
    String getKeyTime();

    /** True while the current time lies inside the credentials' lifetime. */
    boolean isValid();
}
