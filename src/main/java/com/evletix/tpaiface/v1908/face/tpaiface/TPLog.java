package com.evletix.tpaiface.v1908.face.tpaiface;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Library log: every line goes to logcat and, once create() has named a folder, is appended to
 * tpaiface.log in that folder. Logging never throws; a line that cannot be written is dropped.
 */
public class TPLog {
    static final String TAG = "TPLog";
    static final String LOG_FILE_NAME = "tpaiface.log";

    static File log_file = null;

    /**
     * Makes the folder if needed and sends the following lines to its tpaiface.log. A later call
     * moves the log to the new folder.
     */
    public static synchronized void create(String dir) {
        try {
            if (dir == null || dir.length() == 0) {
                return;
            }
            File folder = new File(dir);
            if (!folder.exists() && !folder.mkdirs()) {
                Log.e(TAG, "can't create log folder: " + dir);
                return;
            }
            log_file = new File(folder, LOG_FILE_NAME);
        } catch (Exception e) {
            Log.e(TAG, "create log failed: " + e);
        }
    }

    public static void log(String message) {
        Log.i(TAG, message);
        write_line(message);
    }

    /**
     * Prefixes the line with the owner's class name.
     */
    public static void log(Object owner, String message) {
        String name = owner == null ? "null" : owner.getClass().getSimpleName();
        log(name + ": " + message);
    }

    static synchronized void write_line(String message) {
        if (log_file == null) {
            return;
        }
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(log_file, true), "utf-8");
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.write(time + " " + message + "\n");
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            // The folder may be gone or not writable; logcat still has the line.
        }
    }
}
