// Stand-in for the Tencent COS Android SDK, which no registry serves: a failure on the client side (I/O, credentials).
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public CosXmlClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
