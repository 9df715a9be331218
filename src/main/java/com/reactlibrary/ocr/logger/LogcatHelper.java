/*
 * Copies this process's logcat lines into an hourly text file on a background thread. init records
 * the pid and the target folder, creating the folder when it is missing. start builds a
 * LogcatReader thread that runs logcat, keeps lines containing the pid, timestamps them and
 * appends them to the file. cancel sets a volatile flag that the reader checks between lines. All
 * this state lives in the single shared instance, so init, start and cancel act on the same
 * reader.
 */
package com.reactlibrary.ocr.logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

/**
 * Process-wide instance created on the first getInstance call. init must run before start so that
 * pid and dirPath are set.
 */
public class LogcatHelper {
    private static LogcatHelper instance;
    private Context mContext;
    private String dirPath;
    private Thread logThread;
    private int pid;
    /**
     * Volatile so the reader thread sees cancel from another thread. It is never reset, so after
     * cancel any new reader stops at its first loop check.
     */
    private volatile boolean cancelled = false;

    public static LogcatHelper getInstance() {
        if (instance == null) {
            instance = new LogcatHelper();
        }
        return instance;
    }

    public void init(Context context, String dir) {
        mContext = context;
        this.pid = android.os.Process.myPid();
        if (TextUtils.isEmpty(dir)) {
            // A null or empty dir falls back to the external storage root plus "logs" plus the
            // package name.
            this.dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + "logs"
                    + File.separator
                    + mContext.getPackageName();
        } else {
            this.dirPath = dir;
        }

        File logPath = new File(this.dirPath);

        if (!logPath.exists()) {
            logPath.mkdirs();
        }

    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * The thread is built once and reused, and a Java Thread can be started only once, so start
     * can succeed only once per process.
     */
    public void start() {
        if (logThread == null) {
            logThread = new Thread(new LogcatReader(pid, dirPath));
        }
        logThread.start();
    }

    private void uploadLog(File fileLog) {
    }

    private static class TimeFormats {
        @SuppressLint("SimpleDateFormat")
        public static String timestamp() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(System.currentTimeMillis());
        }

        @SuppressLint("SimpleDateFormat")
        public static String hourStamp() {
            return new SimpleDateFormat("yyyyMMddHH")
                    .format(System.currentTimeMillis());
        }
    }

    private class LogcatReader implements Runnable {

        private FileOutputStream outputStream;
        private Process process;
        private String command;
        private BufferedReader reader;


        private String pidText;
        private String dirPath;
        private String fileName;


        public LogcatReader(int pid, String dirPath) {
            this.pidText = String.valueOf(pid);
            this.dirPath = dirPath;
            // The name is fixed when the reader is built, as yyyyMMddHH plus ".txt", so a run that
            // passes the hour keeps writing to the first hour's file.
            this.fileName = TimeFormats.hourStamp() + ".txt";
        }

        @Override
        public void run() {
            File logFile = null;
            try {

                logFile = new File(this.dirPath, this.fileName);
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }

                // Opened in append mode, so a restart within the same hour adds to the existing
                // file.
                outputStream = new FileOutputStream(logFile, true);
                // exec runs no shell, so the command is logcat alone; the pid check below filters.
                command = "logcat *:v";
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

                // The flag is checked only after readLine returns, so cancel takes effect when the
                // next line arrives or logcat ends.
                while (!LogcatHelper.getInstance().isCancelled()) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    if (line.length() == 0) {
                        continue;
                    }

                    // A line is kept if the pid digits appear anywhere in it; with pid 123, a line
                    // from pid 4123 is kept too.
                    if (outputStream != null && line.contains(pidText)) {
                        line = TimeFormats.timestamp() + "\t" + line + "\r\n";
                        outputStream.write(line.getBytes());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This cleanup runs after normal end, cancel or exception. It destroys the logcat
                // process, then closes the reader and the file.
                uploadLog(logFile);
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                try {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
