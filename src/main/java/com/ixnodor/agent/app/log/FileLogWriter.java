/*
 * Appends one log entry per instance to a daily text file. The constructor stores the entry and at
 * once starts a LogWriteTask on a shared three-thread pool. The task creates the directory and
 * file as needed, then appends the entry. Failures inside the task are swallowed.
 */
package com.ixnodor.agent.app.log;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLogWriter {
	private static ExecutorService executor = Executors.newFixedThreadPool(3);
	private String logDir = "";
	private String tag = "";
	private String message = "";
	private Throwable throwable = null;
	private String levelInfo = "";

	public FileLogWriter(String logDirPath, String tag, String message, Throwable throwable,String levelInfo) {
		this.logDir = logDirPath;
		this.tag = tag;
		this.message = message;
		this.throwable = throwable;
		this.levelInfo = levelInfo;
		new LogWriteTask().executeOnExecutor(executor,new String[] {});
	}

	private class LogWriteTask extends AsyncTask<String, Integer, String> {


		public LogWriteTask() {
            super();
        }

        @Override
		protected String doInBackground(String... params) {
			try {
				// Locking on the class object serializes tasks from all instances, so pool threads
				// do not interleave entries or race to create the same file.
				synchronized (LogWriteTask.class) {
					// 创建文件
					if (!logDir.endsWith(File.separator)) {
						logDir = logDir + File.separator;
					}
					// The file name is the yyyy-MM-dd pattern with dashes turned into underscores,
					// giving yyyy_MM_dd.txt, so each day starts a new file.
					File dir = new File(logDir);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// 文件路径
					String filePath = logDir
							+ formatTimestamp(System.currentTimeMillis(),
									"yyyy-MM-dd") + ".txt";
					File file = new File(filePath);
					OutputStream output = null;
					try {
						if (!file.exists()) {
							file.createNewFile();
						}
						output = new FileOutputStream(file, true);
						// Entries use CRLF line ends: a timestamp line, then a level and tag line,
						// then the message. When a throwable is present, its message and one line
						// per stack frame follow. Each entry ends with a blank line.
						String entry = formatDefaultTime(System.currentTimeMillis())
								+ "\r\n" + "[" + levelInfo + "][" + tag + "]: " + "\r\n";
						entry += "User Message: " + message + "\r\n";

						if (throwable != null) {
							entry += "Throwable Message: " + throwable.getMessage() + "\r\n";
							entry += "Throwable StackTrace: " + stackTraceToString(throwable
									.getStackTrace());
						}
						entry += "\r\n";
						output.write(entry.getBytes("utf-8"));
						output.flush();
					} catch (Exception e) {
					} finally {
						try {
							if (output != null) {
								output.close();
							}
						} catch (IOException e) {
						}
					}

				}
			} catch (Exception e) {

			}
			return null;
		}

		
	}

	public static String formatDefaultTime(long time) {
		return formatDate(time, "yyyy-MM-dd HH:mm:ss");
	}

	public static String formatTimestamp(long time, String format) {
		// Replaces every dash, space and colon with an underscore, so yyyy-MM-dd HH:mm:ss output
		// becomes yyyy_MM_dd_HH_mm_ss.
		return formatDate(time, format).replaceAll("[- :]", "_");
	}

	public static String formatDate(long time, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(time));
	}

	private static StringBuilder stackTraceToString(StackTraceElement trace[]) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement traceElement : trace)
			sb.append(traceElement.toString() + "\r\n");
		return sb;
	}

}
