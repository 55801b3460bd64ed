/*
 * Wraps android.util.Log and can also append lines to a daily file under the cache directory
 * manager's log path. Each level method (v, d, i, w, e) swaps in LOG_TAG when it is set and
 * prefixes the caller's file and line. It prints to logcat when DEBUG_LEVEL allows, and writes to
 * file when that level's IS_SAVE_LOG flag is on or the caller's source file is in logClasses.
 * saveLog and getLogFile are synchronized, so file appends happen one at a time.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.sdk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * @brief 日志管理类
 */
public class UetLog {
	/* 日志 TAG */
	private static String		LOG_PRE					= "";
	public static String		LOG_TAG					= null;
	/* 日志输出级别：5表示只输出Error日志，4表示输出Error和Warn日志，3表示输出Error、Warn和Info日志，2表示输出除Verbose外的全部，1表示输出全部 */
	public static int			DEBUG_LEVEL				= 1;
	/* 日志开关：true为打开，false为关闭 */
	private static boolean		IS_DEBUG				= true;
	/* 日志是否 输出文件名/行号 */
	public static boolean		IS_LOG_POSITION			= true;
	/**
	 * Severity order: a level method prints to logcat only when DEBUG_LEVEL is at most its own
	 * value, so DEBUG_LEVEL 3 prints i, w and e but not d or v.
	 */
	public static final int		LEVEL_V					= 1;
	public static final int		LEVEL_D					= 2;
	public static final int		LEVEL_I					= 3;
	public static final int		LEVEL_W					= 4;
	public static final int		LEVEL_E					= 5;

	public static boolean		IS_SAVE_LOG_V			= false;
	public static boolean		IS_SAVE_LOG_D			= false;
	public static boolean		IS_SAVE_LOG_I			= false;
	public static boolean		IS_SAVE_LOG_W			= false;
	public static boolean		IS_SAVE_LOG_E			= true;

	/**
	 * When true, every level method returns before printing or saving anything.
	 */
	private static boolean		IS_SECURITY_LOG			= false;

	private static final String	TAG						= "UetLog";
	/* 日志文件所在的主目录 */
	public static String		LOG_DIR					= "LogDir";
	/* 文件存储模式 */
	public static final int		SAVE_MODE_1				= 1;
	private static final int	SAVE_MODE_2				= 2;
	/**
	 * SAVE_MODE_2 names one file per day after LOG_FILE_FORMAT, and SAVE_MODE_1 uses the fixed
	 * LOG_FILE_NAME.
	 */
	private static int			SAVE_MODE				= SAVE_MODE_2;
	/* 日志文件名 */
	public static String		LOG_FILE_NAME			= "android";
	private static String		LOG_ABS_PATH;
	/**
	 * Private and used only inside the synchronized saveLog, so one thread formats with it at a
	 * time.
	 */
	private static SimpleDateFormat	LOG_TIME_FORMAT			= new SimpleDateFormat(
																"yyyy-MM-dd_HH-mm-ss");
	public static SimpleDateFormat	LOG_FILE_FORMAT			= new SimpleDateFormat(
																"yyyy-MM-dd");
	/* 日志文件后缀 */
	public static String		LOG_FILE_SUFFIX			= ".log";
	/**
	 * Separates the position prefix from the message, and the tag from the text in file lines.
	 */
	private static final String	LOG_SPLIT				= "  \t<||>  ";

	private static final String LOG_CLASSESS_KEY = "logClassess";
    
    /**
     * Source file names whose log calls are saved to file at every level. Being a set, a repeated
     * name is stored once.
     */
    private static Set<String> logClasses = new CopyOnWriteArraySet<String>();

    /**
     * Merges the logclasses string array into the set and persists the whole set under
     * LOG_CLASSESS_KEY. Names added earlier are kept.
     */
    public synchronized static void initLogClasses(Context context) {
        String[] clss = context.getResources().getStringArray(R.array.logclasses);

        if (clss != null) {
            for (String string : clss) {
                logClasses.add(string);
            }
        }
        SharedPref.putStringSet(context, LOG_CLASSESS_KEY, logClasses);
        Log.i("zz", "logclasses==" + logClasses.toString());
    }

    /**
     * The full set is persisted after each addition.
     */
    public static void addLogClass(Context context, String clsName) {
        logClasses.add(clsName);
        SharedPref.putStringSet(context, LOG_CLASSESS_KEY, logClasses);
    }
	/**
	 * Same steps as the other level methods at LEVEL_E. Because IS_SAVE_LOG_E starts true, errors
	 * reach the file unless setLogSaveLevel turns that off.
	 */
	public static void e(String tag, String msg) {
		if (IS_SECURITY_LOG) {
			return;
		} else if (LOG_TAG != null) {
			tag = LOG_TAG;
		}
		if (null == msg) {
			msg = "";
		}
		if (IS_LOG_POSITION) {
			msg = getPositionInfo() + LOG_SPLIT + msg;
		}
		if (IS_DEBUG && (DEBUG_LEVEL <= UetLog.LEVEL_E)) {
			Log.e(LOG_PRE + tag, msg);
		}
		if (IS_SAVE_LOG_E || isCanWriteLog()) {
			saveLog( tag, msg, "E");
		}
	}
	public static void error(final String tag, String msg) {
		e(tag, msg);
	}
	public static void w(String tag, String msg) {
		if (IS_SECURITY_LOG) {
			return;
		} else if (LOG_TAG != null) {
			tag = LOG_TAG;
		}
		if (null == msg) {
			msg = "";
		}
		if (IS_LOG_POSITION) {
			msg = getPositionInfo() + LOG_SPLIT + msg;
		}
		if (IS_DEBUG && (DEBUG_LEVEL <= UetLog.LEVEL_W)) {
			Log.w(LOG_PRE + tag, msg);
		}
		if (IS_SAVE_LOG_W || isCanWriteLog()) {
			saveLog(tag, msg, "W");
		}
	}
	public static void i(String tag, String msg) {
		if (IS_SECURITY_LOG) {
			return;
		} else if (LOG_TAG != null) {
			tag = LOG_TAG;
		}
		if (null == msg) {
			msg = "";
		}
		if (IS_LOG_POSITION) {
			msg = getPositionInfo() + LOG_SPLIT + msg;
		}
		if (IS_DEBUG && (DEBUG_LEVEL <= UetLog.LEVEL_I)) {
			Log.i(LOG_PRE + tag, msg);
		}
		if (IS_SAVE_LOG_I || isCanWriteLog()) {
			saveLog( tag, msg, "I");
		}
	}
	
	public static void d(String tag, String msg) {
		if (IS_SECURITY_LOG) {
			return;
		} else if (LOG_TAG != null) {
			tag = LOG_TAG;
		}
		if (null == msg) {
			msg = "";
		}
		if (IS_LOG_POSITION) {
			msg = getPositionInfo() + LOG_SPLIT + msg;
		}
		if (IS_DEBUG && (DEBUG_LEVEL <= UetLog.LEVEL_D)) {
			Log.d(LOG_PRE + tag, msg);
		}

		// File saving does not depend on IS_DEBUG or DEBUG_LEVEL, so a call can reach the file
		// without printing to logcat.
		if (IS_SAVE_LOG_D || isCanWriteLog()) {
			saveLog( tag, msg, "D");
		}
	}
	public static void v(String tag, String msg) {

		if (IS_SECURITY_LOG) {
			return;
		} else if (LOG_TAG != null) {
			tag = LOG_TAG;
		}
		if (null == msg) {
			msg = "";
		}
		if (IS_LOG_POSITION) {
			msg = getPositionInfo() + LOG_SPLIT + msg;
		}
		if (IS_DEBUG && (DEBUG_LEVEL <= UetLog.LEVEL_V)) {
			Log.v(LOG_PRE + tag, msg);
		}
		if (IS_SAVE_LOG_V || isCanWriteLog()) {
			saveLog( tag, msg, "V");
		}

	}

	/**
	 * Frame 0 is this method and frame 1 is the level method, so frame 2 is the code that called
	 * the level method. Its source file name is looked up in logClasses, and a missing name gives
	 * false.
	 */
	private static boolean isCanWriteLog() {
        String file = new Throwable().getStackTrace()[2].getFileName();

        if (file != null) {
            return logClasses.contains(file);
        }

        return false;
    }

	private static String getPositionInfo() {
		StackTraceElement e = new Throwable().getStackTrace()[2];
		String position = e.getFileName() + " : Line " + e.getLineNumber();
		return position;
	}

	private static synchronized void saveLog(String tag, String msg, String logType) {
		Date nowDate = new Date(System.currentTimeMillis());
		// Line layout: time, level letter, tag, separator, message, then CRLF.
		String infoString = LOG_TIME_FORMAT.format(nowDate) + " : " + logType
				+ " / " + tag + LOG_SPLIT + msg + "\r\n";
		String fileSuffixString = LOG_FILE_FORMAT.format(nowDate);
		File logFile = getLogFile(fileSuffixString);
		FileWriter fileWriter = null;
		try {
			// getLogFile returns null when space is short or creation fails, and the entry is then
			// dropped. I/O errors go only to logcat.
			if (logFile != null && logFile.isFile()) {
				// Opened in append mode and closed after each entry, so nothing stays open between
				// calls.
				fileWriter = new FileWriter(logFile, true);
				fileWriter.append(infoString);
				fileWriter.flush();
			}
		} catch (FileNotFoundException e) {
			Log.e(LOG_PRE + TAG, e.toString());
		} catch (IOException e) {
			Log.e(LOG_PRE + TAG, e.toString());
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					Log.e(LOG_PRE + TAG, e.toString());
				}
			}
		}

	}

	private static synchronized File getLogFile(String fileSuffixString) {
		File file = null;
		try {
			String logPath = CacheDirectoryManager.getInstance().getNormalLogPath();
			// A path is built only when more than 2 MB are free and logPath is not blank.
			// Otherwise null is returned.
			if (isEnoughFreeSize(logPath)) {
				if (logPath != null && !logPath.trim().equals("")) {
					String logFilePath = null;
					if (SAVE_MODE == SAVE_MODE_2) {
						logFilePath = logPath + File.separator
								+ fileSuffixString + LOG_FILE_SUFFIX;
					} else if (LOG_FILE_NAME != null
							&& !LOG_FILE_NAME.trim().equals("")) {
						logFilePath = logPath + File.separator + LOG_FILE_NAME
								+ LOG_FILE_SUFFIX;
					}
					if (logFilePath == null) {
						return null;
					}
					file = new File(logFilePath);
					// Creates the file on first use. A false return from createNewFile, or a path
					// that is not a regular file, yields null.
					if (!file.exists()) {
						if (!file.createNewFile()) {
							file = null;
						}
					}
					if (file != null && !file.isFile()) {
						file = null;
					}
				}
			} else {
				Log.e(LOG_PRE + TAG, "SDCard 不可用 或者 SDCard 空间不足2MB");
			}
		} catch (IOException e) {
			Log.e(LOG_PRE + TAG, e.toString());
		}
		return file;
	}

	private static long getSDFreeSize(String path) {

		StatFs sf = new StatFs(path);
		// Available bytes = free blocks × block size: 1000 blocks of 4096 bytes give 4,096,000,
		// which is above the 2,097,152-byte minimum.
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		return freeBlocks * blockSize;
	}

	private static boolean isEnoughFreeSize(String path) {

		try {
			long sdFreeSize = getSDFreeSize(path);
			long minSize = 2 * 1024 * 1024;
			return sdFreeSize > minSize;
		} catch (Exception e) {
			Log.i(TAG, "path:" + path);
			return true;
		}

	}

	/**
	 * Enables saving for the given level and every more severe one, and a value outside 1 to 5
	 * turns all five flags off. Calls from files named in logClasses are still saved.
	 */
	public static void setLogSaveLevel(int level) {
		if (level == LEVEL_V) {
			IS_SAVE_LOG_V = true;
			IS_SAVE_LOG_D = true;
			IS_SAVE_LOG_I = true;
			IS_SAVE_LOG_W = true;
			IS_SAVE_LOG_E = true;
		} else if (level == LEVEL_D) {
			IS_SAVE_LOG_V = false;
			IS_SAVE_LOG_D = true;
			IS_SAVE_LOG_I = true;
			IS_SAVE_LOG_W = true;
			IS_SAVE_LOG_E = true;
		} else if (level == LEVEL_I) {
			IS_SAVE_LOG_V = false;
			IS_SAVE_LOG_D = false;
			IS_SAVE_LOG_I = true;
			IS_SAVE_LOG_W = true;
			IS_SAVE_LOG_E = true;
		} else if (level == LEVEL_W) {
			IS_SAVE_LOG_V = false;
			IS_SAVE_LOG_D = false;
			IS_SAVE_LOG_I = false;
			IS_SAVE_LOG_W = true;
			IS_SAVE_LOG_E = true;
		} else if (level == LEVEL_E) {
			IS_SAVE_LOG_V = false;
			IS_SAVE_LOG_D = false;
			IS_SAVE_LOG_I = false;
			IS_SAVE_LOG_W = false;
			IS_SAVE_LOG_E = true;

		} else {
			IS_SAVE_LOG_V = false;
			IS_SAVE_LOG_D = false;
			IS_SAVE_LOG_I = false;
			IS_SAVE_LOG_W = false;
			IS_SAVE_LOG_E = false;
		}
	}

}
