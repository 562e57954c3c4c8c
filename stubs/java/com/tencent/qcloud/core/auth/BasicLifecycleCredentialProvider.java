// Stand-in for the Tencent Cloud (qcloud) core auth types, which no registry serves: a provider that keeps the
// credentials it fetched until their lifetime ends, then fetches new ones from the subclass.
package com.tencent.qcloud.core.auth;

public abstract class BasicLifecycleCredentialProvider implements QCloudCredentialProvider {
    private QCloudLifecycleCredentials current;

    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws Exception;

    @Override
    public synchronized QCloudCredentials getCredentials() throws Exception {
        if (current == null || !current.isValid()) {
            refresh();
        }
        return current;
    }

    @Override
    public synchronized void refresh() throws Exception {
        current = fetchNewCredentials();
    }
}
