// Stand-in for the Tencent COS Android SDK (com.tencent.cos.xml), which no registry serves: the service settings
// the app sets (region, HTTPS). Objects are addressed as <scheme>://<bucket>.cos.<region>.myqcloud.com/<key>.
package com.tencent.cos.xml;

public class CosXmlServiceConfig {
    private final String region;
    private final boolean https;

    private CosXmlServiceConfig(Builder builder) {
        this.region = builder.region;
        this.https = builder.https;
    }

    public String getRegion() {
        return region;
    }

    public boolean isHttps() {
        return https;
    }

    public String getProtocol() {
        return https ? "https" : "http";
    }

    /** Host of a bucket in this config's region. */
    public String getHost(String bucket) {
        return bucket + ".cos." + region + ".myqcloud.com";
    }

    public static class Builder {
        private String region;
        private boolean https = true;

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public CosXmlServiceConfig builder() {
            if (region == null || region.isEmpty()) {
                throw new IllegalArgumentException("region is empty");
            }
            return new CosXmlServiceConfig(this);
        }
    }
}
