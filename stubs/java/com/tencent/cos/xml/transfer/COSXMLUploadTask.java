// Stand-in for the Tencent COS Android SDK, which no registry serves: one upload of a local file to a bucket over
// HTTP(S) with OkHttp, on its own thread. Files smaller than the config's division size go up in one
// "PUT /<key>"; larger ones as a multipart upload ("POST /<key>?uploads" -> UploadId, "PUT /<key>?partNumber=n
// &uploadId=..." per slice, "POST /<key>?uploadId=..." with the parts' ETags). Reports progress (bytes sent / file
// size) and the result to its listeners; pauseSafely() stops at once (the running request is cancelled) and
// resume() continues with the next part not yet sent (a single PUT starts again); cancel() ends the task and
// aborts a multipart upload on the server.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.qcloud.core.auth.QCloudCredentials;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class COSXMLUploadTask {
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");
    private static final MediaType XML = MediaType.parse("application/xml");

    private final CosXmlSimpleService service;
    private final TransferConfig config;
    private final String bucket;
    private final String key;
    private final String srcPath;
    private final CosXmlRequest request;

    private volatile TransferState taskState = TransferState.WAITING;
    private volatile CosXmlProgressListener progressListener;
    private volatile CosXmlResultListener resultListener;
    private Outcome pendingResult;

    private interface Outcome {
        void to(CosXmlResultListener listener);
    }
    private volatile Call currentCall;
    /** Bumped by pause/resume/cancel: a worker thread of an older generation stops quietly. */
    private int generation;
    private String uploadId;
    private final TreeMap<Integer, String> doneParts = new TreeMap<>();

    COSXMLUploadTask(CosXmlSimpleService service, TransferConfig config, String bucket, String cosPath,
                     String srcPath, String uploadId) {
        this.service = service;
        this.config = config;
        this.bucket = bucket;
        this.key = cosPath.startsWith("/") ? cosPath.substring(1) : cosPath;
        this.srcPath = srcPath;
        this.uploadId = uploadId;
        this.request = new CosXmlRequest(bucket, cosPath, srcPath);
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        this.progressListener = listener;
    }

    /** A result that came before any result listener was set is handed to the first one set. */
    public void setCosXmlResultListener(CosXmlResultListener listener) {
        Outcome pending;
        synchronized (this) {
            this.resultListener = listener;
            pending = listener == null ? null : pendingResult;
            if (pending != null) {
                pendingResult = null;
            }
        }
        if (pending != null) {
            pending.to(listener);
        }
    }

    private void deliver(Outcome result) {
        CosXmlResultListener listener;
        synchronized (this) {
            listener = resultListener;
            if (listener == null) {
                pendingResult = result;
                return;
            }
        }
        result.to(listener);
    }

    public TransferState getTaskState() {
        return taskState;
    }

    public String getUploadId() {
        return uploadId;
    }

    /** Pauses a waiting or running upload; false when there is nothing to pause. */
    public boolean pauseSafely() {
        Call call;
        synchronized (this) {
            if (taskState != TransferState.WAITING && taskState != TransferState.IN_PROGRESS
                    && taskState != TransferState.RESUMED_WAITING) {
                return false;
            }
            taskState = TransferState.PAUSED;
            generation++;
            call = currentCall;
        }
        if (call != null) {
            call.cancel();
        }
        return true;
    }

    /** Continues a paused (or failed) upload. */
    public void resume() {
        synchronized (this) {
            if (taskState != TransferState.PAUSED && taskState != TransferState.FAILED) {
                return;
            }
            taskState = TransferState.RESUMED_WAITING;
        }
        start();
    }

    public void cancel() {
        Call call;
        final String abortId;
        synchronized (this) {
            if (taskState == TransferState.COMPLETED || taskState == TransferState.CANCELED) {
                return;
            }
            taskState = TransferState.CANCELED;
            generation++;
            call = currentCall;
            abortId = uploadId;
        }
        if (call != null) {
            call.cancel();
        }
        if (abortId != null) {
            Thread abort = new Thread(() -> {
                try {
                    Request req = new Request.Builder().url(objectUrl().newBuilder()
                            .addQueryParameter("uploadId", abortId).build()).delete().build();
                    try (Response ignored = execute(req, -1)) {
                        // nothing to read
                    }
                } catch (Exception ignored) {
                    // the upload is abandoned either way
                }
            }, "cos-abort");
            abort.setDaemon(true);
            abort.start();
        }
    }

    synchronized void start() {
        final int gen = ++generation;
        Thread worker = new Thread(() -> work(gen), "cos-upload-" + key);
        worker.setDaemon(true);
        worker.start();
    }

    private void work(int gen) {
        synchronized (this) {
            if (gen != generation) {
                return;
            }
            taskState = TransferState.IN_PROGRESS;
        }
        try {
            File file = new File(srcPath);
            if (!file.isFile()) {
                throw new IOException("source file not found: " + srcPath);
            }
            long size = file.length();
            CosXmlResult result;
            // An uploadId handed to the constructor starts with no parts recorded, so every part
            // is sent again; the SDK's upload given an uploadId lists the parts already on the
            // server and skips them.
            if (size < config.divisionForUpload && uploadId == null) {
                result = putObject(file, size, gen);
            } else {
                result = multipart(file, size, gen);
            }
            if (result == null) {
                return;
            }
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
                taskState = TransferState.COMPLETED;
            }
            final CosXmlResult done = result;
            deliver(l -> l.onSuccess(request, done));
        } catch (CosXmlServiceException e) {
            fail(gen, null, e);
        } catch (Exception e) {
            fail(gen, new CosXmlClientException(e.getMessage() == null ? e.toString() : e.getMessage(), e), null);
        }
    }

    private void fail(int gen, CosXmlClientException client, CosXmlServiceException server) {
        synchronized (this) {
            if (gen != generation) {
                return; // paused or cancelled meanwhile: the cancelled request's error is no failure
            }
            taskState = TransferState.FAILED;
        }
        deliver(l -> l.onFail(request, client, server));
    }

    private CosXmlResult putObject(File file, long size, int gen) throws Exception {
        Request req = new Request.Builder().url(objectUrl())
                .put(new SliceBody(file, 0, size, 0, size)).build();
        try (Response response = execute(req, gen)) {
            if (response == null) {
                return null;
            }
            return new CosXmlResult(response.code(), objectUrl().toString(), response.header("ETag"));
        }
    }

    private CosXmlResult multipart(File file, long size, int gen) throws Exception {
        if (uploadId == null) {
            Request init = new Request.Builder().url(objectUrl().newBuilder().addQueryParameter("uploads", null).build())
                    .post(RequestBody.create(XML, "")).build();
            try (Response response = execute(init, gen)) {
                if (response == null) {
                    return null;
                }
                String id = tag(response.body() == null ? "" : response.body().string(), "UploadId");
                if (id == null) {
                    throw new CosXmlServiceException(response.code(), "no UploadId in answer");
                }
                uploadId = id;
            }
        }
        long slice = config.sliceSizeForUpload;
        int parts = (int) Math.max(1, (size + slice - 1) / slice);
        for (int n = 1; n <= parts; n++) {
            if (doneParts.containsKey(n)) {
                continue;
            }
            long offset = (n - 1) * slice;
            long length = Math.min(slice, size - offset);
            long sentBefore = 0;
            for (Integer done : doneParts.keySet()) {
                sentBefore += Math.min(slice, size - (done - 1) * slice);
            }
            Request part = new Request.Builder().url(objectUrl().newBuilder()
                            .addQueryParameter("partNumber", String.valueOf(n))
                            .addQueryParameter("uploadId", uploadId).build())
                    .put(new SliceBody(file, offset, length, sentBefore, size)).build();
            try (Response response = execute(part, gen)) {
                if (response == null) {
                    return null;
                }
                String eTag = response.header("ETag");
                doneParts.put(n, eTag == null ? "" : eTag);
            }
        }
        StringBuilder xml = new StringBuilder("<CompleteMultipartUpload>");
        for (java.util.Map.Entry<Integer, String> e : doneParts.entrySet()) {
            xml.append("<Part><PartNumber>").append(e.getKey()).append("</PartNumber><ETag>")
                    .append(e.getValue()).append("</ETag></Part>");
        }
        xml.append("</CompleteMultipartUpload>");
        Request complete = new Request.Builder().url(objectUrl().newBuilder()
                        .addQueryParameter("uploadId", uploadId).build())
                .post(RequestBody.create(XML, xml.toString())).build();
        try (Response response = execute(complete, gen)) {
            if (response == null) {
                return null;
            }
            String body = response.body() == null ? "" : response.body().string();
            return new CosXmlResult(response.code(), objectUrl().toString(), tag(body, "ETag"));
        }
    }

    /**
     * Signs and runs a request; null when the task was paused or cancelled meanwhile (gen -1: no such check).
     * A non-2xx answer becomes a CosXmlServiceException with the server's message.
     */
    private Response execute(Request req, int gen) throws Exception {
        QCloudCredentials credentials = service.getCredentialProvider().getCredentials();
        Call call = service.getClient().newCall(CosSigner.sign(req, credentials));
        synchronized (this) {
            if (gen != -1 && gen != generation) {
                return null;
            }
            currentCall = call;
        }
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            synchronized (this) {
                if (gen != -1 && gen != generation) {
                    return null;
                }
            }
            throw e;
        }
        if (!response.isSuccessful()) {
            String body = response.body() == null ? "" : response.body().string();
            response.close();
            String message = tag(body, "Message");
            if (message == null) {
                message = tag(body, "Code");
            }
            throw new CosXmlServiceException(response.code(), message != null ? message : "HTTP " + response.code());
        }
        return response;
    }

    private HttpUrl objectUrl() {
        return HttpUrl.get(service.getBucketUrl(bucket) + "/").newBuilder().addPathSegments(key).build();
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** A slice of the file, reporting progress as it is written. */
    private final class SliceBody extends RequestBody {
        private final File file;
        private final long offset;
        private final long length;
        private final long sentBefore;
        private final long total;

        SliceBody(File file, long offset, long length, long sentBefore, long total) {
            this.file = file;
            this.offset = offset;
            this.length = length;
            this.sentBefore = sentBefore;
            this.total = total;
        }

        @Override
        public MediaType contentType() {
            return OCTET;
        }

        @Override
        public long contentLength() {
            return length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(offset);
                byte[] buffer = new byte[8192];
                long written = 0;
                while (written < length) {
                    int n = raf.read(buffer, 0, (int) Math.min(buffer.length, length - written));
                    if (n < 0) {
                        throw new IOException("file shrank while uploading: " + file);
                    }
                    sink.write(buffer, 0, n);
                    written += n;
                    CosXmlProgressListener l = progressListener;
                    if (l != null) {
                        l.onProgress(sentBefore + written, total);
                    }
                }
            }
        }
    }
}
