/*
 * Wraps android.util.Log behind a static on/off flag and also appends error messages to a per-day
 * text file under the app's external files directory. initLogEnabled must run before any file
 * write, because it stores the Context that logToFile uses to find that directory. It also
 * switches logging on when the developer-logger preference reads "true" (any case), and otherwise
 * follows the app's debuggable flag. The error methods queue file writes on an executor from
 * ExecutorCreator, created on first use, so the Logcat output happens at once while disk writes
 * run off the calling thread. logToFile is synchronized so concurrent writes do not interleave.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.quadara.yogrt.android.database.SharedPref;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;

public class Logger {

	/**
	 * Starts true, so messages pass before initLogEnabled runs; initLogEnabled or setLogEnabled
	 * can change it later.
	 */
	private static boolean		mLogEnabled	= true;

	private static Context		mContex;
	private static final String	TAG	= "YOGRT_SDK";

	public static void initLogEnabled(Context context) {
		mContex = context;
		if (Boolean.valueOf(SharedPref.getDeveloperLogger(context))) {
			mLogEnabled = true;
		} else {
			// Without the preference, logging follows the manifest's debuggable flag, so
			// non-debuggable builds are silent unless setLogEnabled turns logging on.
			mLogEnabled = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}
	}

	public static boolean isLogEnabled() {
		return mLogEnabled;
	}

	public static void setLogEnabled(boolean logEnabled) {
		Logger.mLogEnabled = logEnabled;
	}

	public static void i(String tagName, String log) {
		if (Logger.isLogEnabled()) {
			Log.i(tagName, log);
		}
	}

	/**
	 * This single-argument form logs the given text under the shared YOGRT_SDK tag; the parameter
	 * is the message, not a tag.
	 */
	public static void i(String tagName) {
		if (Logger.isLogEnabled()) {
			Log.i(TAG, tagName);
		}
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	private static class MyRunnable implements Runnable {

		private String tag;
		private String msg;

		MyRunnable(String tag, String msg) {

			this.tag = tag;
			this.msg = msg;

		}

		@Override
		public void run() {
			Logger.logToFile(tag, msg);
		}

	}

	private static ExecutorService executorService;

	/**
	 * Both the Logcat line and the queued file write depend on the enabled flag here.
	 */
	public static void e(String tagName, String msg) {

		if (Logger.isLogEnabled()) {
			Log.e(tagName, msg);

			Runnable run = new MyRunnable(tagName, msg);
			if (executorService == null)
				executorService = ExecutorCreator.getSingleExecutor(Logger.class.getSimpleName());
			executorService.execute(run);
		}
	}

	/**
	 * Unlike e(tag, msg), the file write happens even when logging is disabled; only the Logcat
	 * line depends on the flag.
	 */
	public static void error(String tagName, String msg) {
		if (Logger.isLogEnabled()) {
			Log.e(tagName, msg);
		}

		Runnable run = new MyRunnable(tagName, msg);
		if (executorService == null)
			executorService = ExecutorCreator.getSingleExecutor(Logger.class.getSimpleName());
		executorService.execute(run);
	}

	public static void sendLog(Context context, String[] targets, String body, String title) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		intent.setType("vnd.android.cursor.dir/email");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, targets);
		ArrayList<Uri> uriList = new ArrayList<Uri>();

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(intent, "Send Yogrt Database"));
	}

	public static void e(String tag, Throwable tr) {
		// Null throwables are ignored; otherwise the full stack trace text goes through error, so
		// it reaches the file whatever the flag.
		if (tr != null) {
			String sStackTrace = CrashBuilderTools.getStackTrace(tr);
			Logger.error(tag, sStackTrace);
		}
	}

	public static void e(Throwable tr) {
		e("Throwable", tr);
	}

	public static synchronized void logToFile(String tagName, String msg) {
		// Whole days since the epoch, used as the file name, so every call on the same day appends
		// to the same file.
		long days = System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS;
		File logFile = new File(mContex.getExternalFilesDir(null), "yogrt/log/" + days);
		if (!logFile.getParentFile().exists()) {
			logFile.getParentFile().mkdirs();
		} else {
			// log files are named by day number; those older than three days are removed
			File[] logFiles = logFile.getParentFile().listFiles();
			// Cleanup runs only when today's file already has content. A file named 100 is kept
			// through day 103 and deleted from day 104 on; non-numeric names parse to 0 through
			// getLong and are deleted.
			if (logFiles != null && logFile.length() > 0) {
				for (File f : logFiles) {
					long fileDay = getLong(f.getName());
					if (fileDay + 3 < days) {
						f.delete();
					}
				}

			}
		}

		if (logFile.exists()) {
			// A directory with today's name is removed so that FileWriter can open a regular file
			// at that path.
			if (logFile.isDirectory()) {
				logFile.delete();
			}
		} else {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
			}
		}

		FileWriter writer = null;
		try {
			Date date = new Date();
			String formateTime = new SimpleDateFormat("HH:mm:ss").format(date);

			// Append mode keeps the day's earlier lines; each entry is the time, tag and message,
			// ending in CRLF.
			writer = new FileWriter(logFile, true);
			writer.write(formateTime + " " + tagName + " : " + msg + "\r\n");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns 0 for any name that is not a plain long, so the cleanup treats such files as the
	 * oldest.
	 */
	public static long getLong(String s) {
		long result = 0;
		try {
			result = Long.parseLong(s);
		} catch (Exception e) {
			return result;
		}
		return result;
	}
}
