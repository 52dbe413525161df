/*
 * Keeps recent log lines in memory in a fixed ring of 1000 strings. log builds a line from the
 * time, a shortened tag and an optional stack trace, then writes it at bufferPos, which wraps.
 * getInnerLog reads the ring oldest first, and clearInnerLog empties it; all three lock on the
 * array. Lines are only recorded when BuildConfig.DEBUG is true.
 */
package de.lanrito.android;

import android.app.AlertDialog;
import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private static final int LOG_BUFFER_SIZE = 1000;

    private static int bufferPos = 0;
    private static String[] logBuffer = new String[LOG_BUFFER_SIZE];

    public static boolean doDebugging() {
        return BuildConfig.DEBUG;
    }

    public static boolean doLogging() {
        if (doDebugging()) {
            return true;
        }
        return false;
    }

    public static void log(String tag, String message) {
        log(tag, message, null);
    }

    public static void log(String tag, String message, Throwable t) {
        if (doLogging()) {
            innerLog(tag, message, t);
        }
    }

    private static void innerLog(String tag, String message, Throwable tw) {
        String logMsg;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM. HH:mm:ss");
        String dateStr = sdf.format(new Date());

        synchronized (logBuffer) {
            // A tag such as "de.lanrito.android.LogActivity" becomes "LogActivity"; a null tag
            // throws here.
            tag = tag.replace("de.lanrito.android.", "");

            logMsg = dateStr + " " + tag + ": " + message;
            if (tw != null) {
                StringWriter sw = null;
                PrintWriter pw = null;
                try {
                    sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    tw.printStackTrace(pw);
                    // The stack trace follows the message after a CRLF, so one slot can hold
                    // several lines.
                    logMsg += "\r\n" + sw.toString();
                } catch (Exception e) {
                } finally {
                    try {
                        if (sw != null) {
                            sw.close();
                        }
                        if (pw != null) {
                            pw.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            logBuffer[bufferPos] = logMsg;
            // Advances and wraps the write index: from 999 it goes to 1000 % 1000 = 0, so the
            // oldest line is overwritten next.
            bufferPos = ++bufferPos % LOG_BUFFER_SIZE;
        }
    }

    public static String getInnerLog() {
        String line;
        synchronized (logBuffer) {
            // A null slot at the write index means the ring has not wrapped yet, so reading starts
            // at slot 0; otherwise the write index holds the oldest line.
            int startPos = (logBuffer[bufferPos] == null) ? 0 : bufferPos;
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < LOG_BUFFER_SIZE; i++) {
                // Example: after 1002 writes bufferPos is 2, slot 2 holds the oldest line, and
                // reading runs through slots 2 to 999 and then 0 to 1.
                line = logBuffer[(startPos + i) % LOG_BUFFER_SIZE];
                if (line == null) {
                    break;
                }
                result.append(line);
                result.append("\r\n");
            }
            return result.toString();
        }
    }

    public static void clearInnerLog() {
        synchronized (logBuffer) {
            for (int i = 0; i < LOG_BUFFER_SIZE; i++) {
                logBuffer[i] = null;
            }
            // Slots are nulled instead of replacing the array, so the lock object stays the same.
            bufferPos = 0;
        }
    }
    
	/**
	 * Shows the message in an alert titled Debug, regardless of the logging switch.
	 */
	public static void showDebugMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Debug").setMessage(message).setPositiveButton("Ok", null).create().show();
	}
    
}
