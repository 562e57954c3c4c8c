// Stand-in for the Tencent COS Android SDK, which no registry serves: bytes sent so far out of the file's size.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
