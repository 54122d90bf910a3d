/*
 * Appends timestamped lines to a file for debugging and reaches the storage through the
 * application context. write is synchronized on the class, so lines from several threads never
 * interleave in the file.
 */
package com.zalrovex.vpn.utils;

import android.content.Context;

import com.zalrovex.vpn.ZalrovexVpnApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A plain text log kept in the app's external files folder (test_log.txt), one timestamped line
 * per message. Write failures are ignored.
 */
public class TestLog {

    private static final String FILE_NAME = "test_log.txt";

    /**
     * append false starts the file anew with this message.
     */
    public static synchronized void write(String message, boolean append) {
        Context context = ZalrovexVpnApplication.getContext();
        // Before the application has a context, nothing is written.
        if (context == null) return;
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage is not available.
        if (dir == null) dir = context.getFilesDir();
        // Timestamps have milliseconds and use the device's time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(dir, FILE_NAME), append)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
