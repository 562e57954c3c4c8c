/*
 * Writes log lines on one thread. addLog enqueues strings from any thread into an unbounded
 * blocking queue, and run() takes them in order and appends each as a line to the file opened in
 * the constructor. exit() enqueues a sentinel, so lines queued before it are still written. After
 * the file closes, if any addLog call was flagged as an exception, run dumps logcat to the same
 * path and uploads the file with the policy numbers, waiting for the first response.
 */
package com.evletix.life.tpsl_sdk.record.thread;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evletix.life.tpsl_sdk.service.RecordService;
import com.evletix.life.tpsl_sdk.service.ServiceManager;
import com.evletix.life.tpsl_sdk.utils.DateUtils;
import com.evletix.life.tpsl_sdk.utils.RequestUtils;
import com.evletix.life.tpsl_sdk.utils.ShellUtils;
import com.evletix.life.tpsl_sdk.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import okhttp3.RequestBody;

public class LogRunnable implements Runnable {

    private static final String TAG = "logThread";

    private BlockingQueue<String> logMessages = new LinkedBlockingDeque<>();

    private FileOutputStream os;

    private RecordService service = ServiceManager.Companion.getInstance().createService(RecordService.class);

    private String filePath;

    private ArrayList<String> policyNums;

    private static final String EXIT_FLAG = "exit";

    /**
     * Written by producer threads and read by run() after the loop ends.
     */
    private volatile boolean hasException = false;

    public LogRunnable(String filePath, ArrayList<String> policyNums) throws IOException {
        this.policyNums = policyNums;
        this.filePath = filePath;
        // Opening the stream this way truncates any existing file; the first queued line holds the
        // recording time, device info and policy numbers.
        os = new FileOutputStream(new File(filePath));
        addLog("录制时间: " + DateUtils.INSTANCE.timestamp2Date(System.currentTimeMillis()) + "\n"
                + StringUtils.INSTANCE.createDeviceInfo() + "\n投保单号: " + policyNums.toString(), false);
    }

    public void addLog(String log, boolean isException) {

        if (isException) {
            hasException = true;
        }

        if (log != null) {
            try {
                // The queue is unbounded, so offer does not block the caller.
                logMessages.offer(log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void exit() {
        // The sentinel is queued behind pending lines, so they are written before run() stops.
        addLog(EXIT_FLAG, false);
    }

    @SuppressLint("CheckResult")
    private void uploadLogFile() {
        try {
            if (filePath == null) {
                return;
            }

            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }

            // Files over 200 MiB (209715200 bytes) are not uploaded.
            if (file.length() > 200 * 1024 * 1024) {
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("appType", "android");

            if (policyNums != null) {
                // Policy numbers are joined with "|" into one form field.
                params.put("applyCodes", StringUtils.INSTANCE.policyNum2Str(policyNums, "|"));
            }

            HashMap<String, String> file1 = new HashMap<>();
            if (filePath != null) {
                file1.put("logFile", filePath);
            }

            RequestBody body = RequestUtils.INSTANCE.createFileMultipartRequest(params, file1);

            // Blocks this thread until the first response arrives; failures are only printed.
            service.uploadLogFile(body).blockingFirst();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeFileOutputStream() {
        try {
            if (os != null) {
                os.close();
                Log.d(TAG, "fileoutputstream close");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "fileoutputstream close exception");
        }
    }

    private void outputLogcat() {
        // Dumps the current logcat buffer at debug level and above, with timestamps, to filePath.
        ShellUtils.INSTANCE.executeCommand("logcat *:D -d -v time -f " + filePath, false, false);
    }

    @Override
    public void run() {
        while (true) {

            try {

                // Blocks until a line or the sentinel arrives.
                String logInfo = logMessages.take();

                if (!logInfo.equals(EXIT_FLAG)) {
                    if (os != null) {
                        os.write((logInfo + "\n").getBytes());
                    }
                } else {
                    break;
                }

            } catch (Exception write) {
                // A failed write loses only that line; the loop goes on.
                write.printStackTrace();
            }
        }

        closeFileOutputStream();

        // The upload happens only if an addLog call flagged an exception.
        if (hasException) {
            outputLogcat();
            uploadLogFile();
        }

    }

}
