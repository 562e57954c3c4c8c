// Stand-in for the Tencent COS Android SDK, which no registry serves: the server's final answer.
package com.tencent.cos.xml.model;

public class CosXmlResult {
    public final int httpCode;
    public final String accessUrl;
    public final String eTag;

    public CosXmlResult(int httpCode, String accessUrl, String eTag) {
        this.httpCode = httpCode;
        this.accessUrl = accessUrl;
        this.eTag = eTag;
    }
}
