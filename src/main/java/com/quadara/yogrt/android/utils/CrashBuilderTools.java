/*
 * Collects crash-report text for the app: package and device details, a trimmed stack trace, and
 * logcat output captured by running logcat in a child process. getAppInfo reads the package info
 * and the static Build fields, getStackTrace formats a throwable, and getventLog and getSystemLog
 * both go through doCommand, which runs a fixed command line and returns what it prints. writeFile
 * and appendFile store text in a file: the first appends a CRLF-prefixed block, the second keeps a
 * divider-separated log and drops its older half once it grows past MAX_SIZE. The command and file
 * helpers are static synchronized, so they share the class lock and never run at the same time.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CrashBuilderTools {
    /**
     * Ends each entry written by appendFile; splitting the file content on it recovers the
     * separate entries.
     */
    private static final String LOG_DIVIDER = " ##DIVIDER##";
    /**
     * Byte length limit for appendFile: once the file is longer than this, the next call rewrites
     * it instead of appending.
     */
    private static final int MAX_SIZE = 100;
    private static final String EXCEPTION = "Exception trace : ";

    private static final String PACKAGE_NAME = "Package name : ";
    private static final String FIRST_INSTALL = "First install : ";
    private static final String LAST_UPDATE = "Last update : ";
    private static final String VERSION_CODE = "Version code : ";
    private static final String VERSION_NAME = "Version name : ";
    private static final String USER_NAME = "User Name : ";
    private static final String USER_EMAIL = "User Email : ";
    private static final String USER_ID = "User Id : ";

    /**
     * -d dumps the current buffer and exits instead of following it, -b events selects the events
     * buffer, and -v time puts a timestamp on each line; the system variant leaves out -b, so
     * logcat reads its default buffers.
     */
    private static final String[] EVENT_LOG_CMD = {"logcat", "-d", "-b", "events", "-v", "time",};
    private static final String[] SYSTEM_LOG_CMD = {"logcat", "-d", "-v", "time",};

    /**
     * Builds one "label : value" line per item; if the package lookup fails, the exception is
     * printed and an empty string is returned, because every line is appended inside the null
     * check.
     */
    public static String getAppInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            builder.append(PACKAGE_NAME + info.packageName + "\n");
            builder.append(FIRST_INSTALL + getDate(info.firstInstallTime) + "\n");
            builder.append(LAST_UPDATE + getDate(info.lastUpdateTime) + "\n");
            builder.append(VERSION_CODE + info.versionCode + "\n");
            builder.append(VERSION_NAME + info.versionName + "\n");

            builder.append("Build.VERSION.CODENAME : " + android.os.Build.VERSION.CODENAME + "\n");
            builder.append("Build.VERSION.INCREMENTAL : " + android.os.Build.VERSION.INCREMENTAL + "\n");
            builder.append("Build.VERSION.RELEASE : " + android.os.Build.VERSION.RELEASE + "\n");
            builder.append("Build.VERSION.SDK : " + android.os.Build.VERSION.SDK + "\n");
            builder.append("Build.VERSION.SDK_INT : " + android.os.Build.VERSION.SDK_INT + "\n");
            builder.append("Build.MODEL : " + android.os.Build.MODEL + "\n");
            builder.append("Build.BOARD : " + android.os.Build.BOARD + "\n");
            builder.append("Build.BOOTLOADER : " + android.os.Build.BOOTLOADER + "\n");
            builder.append("Build.BRAND : " + android.os.Build.BRAND + "\n");
            builder.append("Build.CPU_ABI : " + android.os.Build.CPU_ABI + "\n");
            builder.append("Build.CPU_ABI2 : " + android.os.Build.CPU_ABI2 + "\n");
            builder.append("Build.DEVICE : " + android.os.Build.DEVICE + "\n");
            builder.append("Build.DISPLAY : " + android.os.Build.DISPLAY + "\n");
            builder.append("Build.FINGERPRINT : " + android.os.Build.FINGERPRINT + "\n");
            builder.append("Build.HARDWARE : " + android.os.Build.HARDWARE + "\n");
            builder.append("Build.HOST : " + android.os.Build.HOST + "\n");
            builder.append("Build.ID : " + android.os.Build.ID + "\n");
            builder.append("Build.MANUFACTURER : " + android.os.Build.MANUFACTURER + "\n");
            builder.append("Build.PRODUCT : " + android.os.Build.PRODUCT + "\n");
            builder.append("Build.SERIAL : " + android.os.Build.SERIAL + "\n");
            builder.append("Build.TAGS : " + android.os.Build.TAGS + "\n");
            builder.append("Build.TYPE : " + android.os.Build.TYPE + "\n");
            builder.append("Build.UNKNOWN : unknown\n");
            builder.append("Build.USER : " + android.os.Build.USER + "\n");
            builder.append("Build.getRadioVersion() : " + android.os.Build.getRadioVersion() + "\n");

            builder.append("Display Metrics : " + context.getResources().getDisplayMetrics().toString() + "\n");
            // This is the time of the call, not of the crash being reported.
            builder.append("Date : " + new Date().toString() + "\n");
        }
        return builder.toString();
    }


    /**
     * Formats epoch milliseconds as a two-digit day, a two-digit month and a four-digit year
     * joined by hyphens, in the device's default time zone.
     */
    private static String getDate(long time) {
        final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }

    /**
     * Prints the full trace to standard error, then returns a header with the throwable's toString
     * followed by at most six frames; a throwable with no frames yields an empty string.
     */
    public static String getStackTrace(Throwable exception) {
        StringBuilder builder = new StringBuilder();
        exception.printStackTrace();
        StackTraceElement[] stacks = exception.getStackTrace();
        if (stacks != null && stacks.length > 0) {
            builder.append(EXCEPTION);
            builder.append(exception.toString() + "\r\n");
            int count = 0;
            for (StackTraceElement element : stacks) {
                builder.append(element);
                builder.append("\n");
                // count rises after each frame is appended, so the sixth frame brings it to 6 and
                // ends the loop, keeping frames 0 through 5.
                if (++count > 5) {
                    break;
                }
            }
        }
        return builder.toString();
    }

    public static String getventLog() {
        return doCommand(EVENT_LOG_CMD);
    }

    public static String getSystemLog() {
        return doCommand(SYSTEM_LOG_CMD);
    }


    /**
     * Reading until readLine returns null ends because -d makes logcat exit after dumping; on
     * IOException the lines read so far are returned.
     */
    private static synchronized String doCommand(String[] cmd) {
        BufferedReader bis = null;
        Process p = null;
        InputStream is = null;
        StringBuilder output = new StringBuilder();
        try {
            // Merging stderr into stdout lets a single reader collect all output, and it keeps the
            // process from stalling on an unread error pipe.
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            p = pb.start();
            is = p.getInputStream();
            bis = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = bis.readLine()) != null) {
                output.append(line);
                output.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The process is destroyed in finally whether or not reading finished; close failures
            // on the reader and stream are ignored.
            if (p != null) {
                try {
                    if(p.getErrorStream()!=null) {
                        p.getErrorStream().close();
                    }
                    p.destroy();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                if (bis != null) bis.close();
            } catch (IOException e) {
            }
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }
        return output.toString();

    }


    /**
     * Opens the file in append mode and writes a CRLF followed by data in the platform default
     * charset; any failure while opening or writing is swallowed, so the caller cannot tell
     * whether the data was stored.
     */
    private static synchronized void writeFile(String data, String filename) {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(filename, true);
            String buffer = "\r\n" + data;
            output.write(buffer.getBytes());
        } catch (Exception e) {
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * If the file is at most MAX_SIZE bytes (a missing file has length 0), the entry plus divider
     * and newline is appended; otherwise the whole file is read, split into entries, the older
     * ones dropped, and the file overwritten with the rest followed by the new entry.
     */
    private static synchronized void appendFile(String stringData, String filename) {
        BufferedReader reader = null;
        BufferedWriter buf = null;
        try {
            File file = new File(filename);

            if (file.length() > MAX_SIZE) {
                reader = new BufferedReader(new FileReader(filename));
                String line = "";

                String text;
                // readLine strips line ends, so lines are joined with nothing between them;
                // entries stay separable because each one ends with LOG_DIVIDER.
                while ((text = reader.readLine()) != null) {
                    line += text;
                }

                String[] parts = line.split(LOG_DIVIDER);
                String data = "";

                // keep only the newer half of the logged entries
                for (int i = parts.length > 2 ? (int) Math.ceil(parts.length / 2) : 0; i < parts.length; i++) {
                    // With 5 parts, parts.length / 2 is integer division giving 2, so parts 2, 3
                    // and 4 are kept; with 1 or 2 parts the start index is 0 and nothing is
                    // dropped.
                    data += parts[i] + LOG_DIVIDER + "\n";
                }

                stringData = data + stringData;
            }

            // file.length() is read before the writer opens the file, so append is true only in
            // the small-file case, while the trimmed case truncates and rewrites.
            buf = new BufferedWriter(new FileWriter(filename, file.length() <= MAX_SIZE));
            buf.append(stringData);
            buf.append(LOG_DIVIDER);
            buf.append("\n");
        } catch (IOException e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }

            if (buf != null) {
                try {
                    buf.flush();
                    buf.close();
                } catch (IOException e) {
                }

            }
        }

    }


}
