// Stand-in for the Tencent COS Android SDK, which no registry serves: starts uploads of local files to a bucket.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;

public class TransferManager {
    private final CosXmlSimpleService service;
    private final TransferConfig config;

    public TransferManager(CosXmlSimpleService service, TransferConfig config) {
        this.service = service;
        this.config = config;
    }

    /**
     * Starts uploading srcPath as object cosPath of bucket on a background thread; uploadId continues an
     * earlier multipart upload (null: a new one). Listeners set right after this call see every event.
     */
    public COSXMLUploadTask upload(String bucket, String cosPath, String srcPath, String uploadId) {
        COSXMLUploadTask task = new COSXMLUploadTask(service, config, bucket, cosPath, srcPath, uploadId);
        task.start();
        return task;
    }
}
