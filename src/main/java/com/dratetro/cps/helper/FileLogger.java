/*
 * Appends timestamped text lines to a log file in a cps folder under the app's external cache
 * directory. Each constructor locates or creates the file and opens one output stream on it. Each
 * f call formats a line into a reused buffer and writes its bytes to that stream, and close ends
 * the stream. Whether an existing file is appended to or emptied is decided when the stream opens.
 */
package com.dratetro.cps.helper;

import android.content.Context;

import com.dratetro.cps.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    Context context;
    File logFile;
    StringBuilder logBuffer;
    FileOutputStream outputStream;
    private boolean persistent = false;
    String fileName = "debug.log";
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    /**
     * Defaults to debug.log. Append mode here comes from Configuration.PERSISTENT_FILE_LOGGING,
     * not the persistent field. If opening fails, outputStream stays null and f() drops every
     * write silently.
     */
    public FileLogger(Context context) {
        this.context = context;

        logBuffer = new StringBuilder();
        logFile = getDebugDirFile();
        try {
            outputStream = new FileOutputStream(logFile, Configuration.PERSISTENT_FILE_LOGGING);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public FileLogger(Context context, String fileName) {
        // Persistent defaults to false, so this form empties any earlier file of the same name
        // when it opens.
        this(context, fileName, false);
    }

    public FileLogger(Context context, String fileName, boolean persistent) {

        this.context = context;
        this.fileName = fileName;
        this.persistent = persistent;

        // Runs after the fields are set because the file name and append flag are read while
        // opening.
        openLogFile();

    }

    private void openLogFile() {
        logBuffer = new StringBuilder();
        logFile = getDebugDirFile();
        try {
            outputStream = new FileOutputStream(logFile, persistent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // An IOException on close is ignored and outputStream is not cleared, so later f calls
        // fail inside their catch and write nothing.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
        };
    }

    /**
     * Writes one line as "tag ; MM-dd HH:mm:ss.SSS ; message", for example "Core ; 03-07
     * 02:15:09.042 ; started". HH is a 24-hour clock. Any exception is
     * swallowed.
     */
    public void f(String tag, String message) {
        try {
            Date now = new Date();
            logBuffer.setLength(0);
            logBuffer.append(tag);
            logBuffer.append(" ; ");
            logBuffer.append(dateFormat.format(now));
            logBuffer.append(" ; ");
            logBuffer.append(message);
            logBuffer.append("\n");

            // getBytes uses the platform default charset, and FileOutputStream has no buffer of
            // its own, so each line goes straight to the file.
            outputStream.write(logBuffer.toString().getBytes());
        } catch (Exception e) {
        }
    }

    /**
     * Same as the two-argument form with a leading mode field: "mode ; tag ; MM-dd HH:mm:ss.SSS ;
     * message".
     */
    public void f(String mode, String tag, String message) {
        try {
            Date now = new Date();
            logBuffer.setLength(0);
            logBuffer.append(mode);
            logBuffer.append(" ; ");
            logBuffer.append(tag);
            logBuffer.append(" ; ");
            logBuffer.append(dateFormat.format(now));
            logBuffer.append(" ; ");
            logBuffer.append(message);
            logBuffer.append("\n");

            outputStream.write(logBuffer.toString().getBytes());
        } catch (Exception e) {
        }
    }


    public File getDebugDirFile() {

        // mkdirs creates the cps folder and any missing parents and does nothing if they exist;
        // the file is created empty when absent, and a failure there is only printed.
        File parentDir = new File(this.context.getExternalCacheDir() + File.separator + "cps");
        parentDir.mkdirs();

        File targetFile = new File(parentDir, fileName);
        try {
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return targetFile;
    }

}
