/*
 * Implements an SLF4J logger that sends each accepted message to Android logcat and to one log
 * file shared by all loggers. Each instance has its own level, which is checked by ordinal before
 * any formatting. The file writer, LogFile, line counter and line limit are static and guarded by
 * one lock. configure must run before anything can reach the file; writeEntry then opens the
 * writer lazily and reopens it when the counted lines reach maxLines.
 */
package tk.beldavio.android.utils.logging;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import app.io.IoUtils;

public class AndroidLogger
        extends MarkerIgnoringBase {
    public enum LEVEL {

        /**
         * isAtLeast compares ordinals, so more verbose levels must come later. OFF has ordinal 0,
         * so a logger at OFF passes none of the checks made by the logging methods.
         */
        OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE;

        /**
         * Example: a logger at DEBUG (ordinal 5) accepts INFO (4) because 5 >= 4 and rejects TRACE
         * (6). A FATAL logger (1) rejects even ERROR (2).
         */
        public boolean isAtLeast(LEVEL other) {
            return ordinal() >= other.ordinal();
        }
    };

    /**
     * Null until openWriter succeeds, and null again after closeWriter or a write failure.
     */
    private static BufferedWriter     writer;
    private static LogFile           logFile;
    /**
     * Stays 0 until configure sets it.
     */
    private static int          maxLines;

    /**
     * Adds one per entry and ten more for each entry with a throwable, as an allowance for the
     * stack trace. openWriter resets it to 0 only when it finds an empty file.
     */
    private static int          linesWritten;
    private static final long         serialVersionUID = -1227274521521287937L;

    private static Map<String, LEVEL> levels;

    static {
        // Keys are lower case because parseLevel lowercases its input before the lookup. warning
        // and warn, and all and trace, are synonyms.
        levels = new HashMap<String, LEVEL>();
        levels.put("error", LEVEL.ERROR);
        levels.put("fatal", LEVEL.FATAL);
        levels.put("warning", LEVEL.WARN);
        levels.put("warn", LEVEL.WARN);
        levels.put("info", LEVEL.INFO);
        levels.put("debug", LEVEL.DEBUG);
        levels.put("all", LEVEL.TRACE);
        levels.put("trace", LEVEL.TRACE);
    }

    private static final String TAG = AndroidLogger.class.getSimpleName();

    /**
     * Static, so it holds the hash of the most recent throwable written by any logger.
     */
    public static int          lastErrorHash;

    /**
     * One monitor guards all writer state. Java monitors are reentrant, so writeEntry can call
     * closeWriter and openWriter while it holds the lock.
     */
    private static final Object lock = new Object();

    /**
     * The writer is closed before the LogFile is reset; the next write reopens it through
     * openWriter.
     */
    public static void resetLogFile() {
        synchronized (lock) {
            closeWriter();
            logFile.reset();
        }
    }


    public static void closeWriter() {
        synchronized (lock) {

            if (writer != null) {
                Log.d(TAG, "Logfile will be closed…");
                IoUtils.closeQuietly(writer);
                writer = null;
            }

        }
    }

    /**
     * Only calls static methods; writeEntry uses it while holding the lock.
     */
    private void reopenWriter() {
        closeWriter();
        openWriter();
    }

    /**
     * Does nothing while a writer is open or until configure has set logFile. The file is opened
     * in append mode with an 8 KB buffer, so existing content stays. If opening fails, the error
     * goes to logcat and writer stays null, so writeEntry drops the entry.
     */
    private static void openWriter() {
        synchronized (lock) {

            if (writer == null && logFile != null) {
                try {
                    File existingFile = logFile.getFile();

                    if (existingFile.length() == 0) {
                        Log.d(TAG, "New logfile was created…");
                        linesWritten = 0;
                    } else {
                        Log.d(TAG, "Logfile will be attached…");
                    }
                    writer = new BufferedWriter(new FileWriter(existingFile,
                                                               true),
                                                8 * 1024);
                } catch (IOException e) {
                    Log.e(TAG, "Logger could not be created!", e);
                }
            }
        }

    }

    /**
     * Entries stay in the 8 KB buffer until this method, closeWriter or a full buffer writes them
     * out. A failed flush is ignored and the writer stays open.
     */
    public static void flushWriter() {
        synchronized (lock) {
            if (writer != null) {
                try {
                    Log.d(TAG, "Logfile will be flushed…");
                    writer.flush();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

    }

    /**
     * Null, empty or unknown text gives OFF. Matching ignores case, so Warn and WARN both give
     * WARN.
     */
    private static LEVEL parseLevel(String level) {
        if (!TextUtils.isEmpty(level)) {
            level = level.toLowerCase();

            if (levels.containsKey(level)) {
                return levels.get(level);
            }
        }
        return LEVEL.OFF;
    }

    /**
     * Has no effect while a writer is open. logFile is created only by the first call made while
     * it is null, so later calls can change maxLines but not the path or maxFiles.
     */
    public static void configure(String filePath, int maxLines, int maxFiles) {
        synchronized (lock) {
            if (writer == null) {
                AndroidLogger.maxLines = maxLines;
                if (logFile == null) {
                    logFile = new LogFile(filePath, maxFiles);
                }
            }
        }
    }

    /**
     * Drops the entry without notice when no writer can be opened. Example with maxLines 100:
     * after 90 plain entries and one with a throwable, the counter is 101. The next call then
     * writes the limit notice, reopens the writer and writes its own entry.
     */
    private void writeEntry(LEVEL level, String msg, Throwable th) {
        synchronized (lock) {
            if (writer == null) {
                openWriter();
                if (writer == null) {
                    return;
                }
            }

            // An IOException during writing closes the writer, and the next entry tries to open it
            // again.
            try {

                if (linesWritten >= maxLines) {
                    writer.write(System.currentTimeMillis() + " " + LEVEL.INFO +
                                         " Max written lines reached. "
                                         + "Will create new logfile.");

                    reopenWriter();
                    if (writer == null) {
                        return;
                    }
                }

                // Counted before writing, so an entry whose write fails still counts.
                linesWritten++;
                if (th == null) {
                    writer.write(System.currentTimeMillis() + " " + level + " " +
                                         name +
                                         " " +
                                         msg);
                } else {
                    lastErrorHash = th.hashCode();
                    writer.write(System.currentTimeMillis() + " " + level + " " +
                                         name +
                                         " " +
                                         msg
                                         + "\n" +
                                         Log.getStackTraceString(th));

                    linesWritten += 10;
                }
                writer.newLine();
            } catch (IOException e) {
                // Ignore
                closeWriter();
            }

        }

    }

    /**
     * Each formatted variant works the same way: it checks the level, formats once with SLF4J's
     * MessageFormatter, logs to logcat under the logger's name, then appends to the file.
     */
    @Override
    public void error(String format, Object arg1, Object arg2) {
        if (logLevel.isAtLeast(LEVEL.ERROR)) {
            String msg = formatMessage(format, arg1, arg2);
            Log.e(name, msg);
            writeLine(LEVEL.ERROR, msg);
        }
    }

    @Override
    public void error(String format, Object[] arguments) {
        if (logLevel.isAtLeast(LEVEL.ERROR)) {
            String msg = formatArray(format, arguments);
            Log.e(name, msg);
            writeLine(LEVEL.ERROR, msg);
        }
    }

    @Override
    public void debug(String format, Object arg) {
        if (logLevel.isAtLeast(LEVEL.DEBUG)) {
            String msg = formatMessage(format, arg, null);
            Log.d(name, msg);
            writeLine(LEVEL.DEBUG, msg);
        }
    }

    @Override
    public void error(String format, Object arg) {
        if (logLevel.isAtLeast(LEVEL.ERROR)) {
            String msg = formatMessage(format, arg, null);
            Log.e(name, msg);
            writeLine(LEVEL.ERROR, msg);
        }
    }

    @Override
    public void info(String format, Object arg) {
        if (logLevel.isAtLeast(LEVEL.INFO)) {
            String msg = formatMessage(format, arg, null);
            Log.i(name, msg);
            writeLine(LEVEL.INFO, msg);
        }
    }

    @Override
    public void warn(String format, Object arg) {
        if (logLevel.isAtLeast(LEVEL.WARN)) {
            String msg = formatMessage(format, arg, null);
            Log.w(name, msg);
            writeLine(LEVEL.WARN, msg);
        }
    }

    @Override
    public void debug(String format, Object[] arguments) {
        if (logLevel.isAtLeast(LEVEL.DEBUG)) {
            String msg = formatArray(format, arguments);
            Log.d(name, msg);
            writeLine(LEVEL.DEBUG, msg);
        }
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        if (logLevel.isAtLeast(LEVEL.DEBUG)) {
            String msg = formatMessage(format, arg1, arg2);
            Log.d(name, msg);
            writeLine(LEVEL.DEBUG, msg);
        }
    }

    /**
     * Throwable variants substitute no placeholders. The text is written as given, and in the file
     * the stack trace follows it on new lines.
     */
    @Override
    public void info(String format, Throwable t) {
        if (logLevel.isAtLeast(LEVEL.INFO)) {
            Log.i(name, format, t);
            writeEntry(LEVEL.INFO, format, t);
        }
    }

    @Override
    public void warn(String format, Throwable t) {
        if (logLevel.isAtLeast(LEVEL.WARN)) {
            Log.w(name, format, t);
            writeEntry(LEVEL.WARN, format, t);
        }
    }

    @Override
    public void error(String msg) {
        if (logLevel.isAtLeast(LEVEL.ERROR)) {
            Log.e(name, msg);
            writeLine(LEVEL.ERROR, msg);
        }
    }

    @Override
    public void trace(String format, Throwable t) {
        if (logLevel.isAtLeast(LEVEL.TRACE)) {
            Log.v(name, format, t);
            writeEntry(LEVEL.TRACE, format, t);
        }
    }

    @Override
    public void trace(String format, Object arg) {
        if (logLevel.isAtLeast(LEVEL.TRACE)) {
            String msg = formatMessage(format, arg, null);
            Log.v(name, msg);
            writeLine(LEVEL.TRACE, msg);
        }
    }

    @Override
    public void debug(String format, Throwable t) {
        if (logLevel.isAtLeast(LEVEL.DEBUG)) {
            Log.d(name, format, t);
            writeEntry(LEVEL.DEBUG, format, t);
        }
    }

    @Override
    public void error(String format, Throwable t) {
        if (logLevel.isAtLeast(LEVEL.ERROR)) {
            Log.e(name, format, t);
            writeEntry(LEVEL.ERROR, format, t);
        }
    }

    @Override
    public void info(String msg) {
        if (logLevel.isAtLeast(LEVEL.INFO)) {
            Log.i(name, msg);
            writeLine(LEVEL.INFO, msg);
        }
    }

    @Override
    public void warn(String msg) {
        if (logLevel.isAtLeast(LEVEL.WARN)) {
            Log.w(name, msg);
            writeLine(LEVEL.WARN, msg);
        }
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        if (logLevel.isAtLeast(LEVEL.TRACE)) {
            String msg = formatMessage(format, arg1, arg2);
            Log.v(name, msg);
            writeLine(LEVEL.TRACE, msg);
        }
    }

    @Override
    public void trace(String format, Object[] arguments) {
        if (logLevel.isAtLeast(LEVEL.TRACE)) {
            String msg = formatArray(format, arguments);
            Log.v(name, msg);
            writeLine(LEVEL.TRACE, msg);
        }
    }

    @Override
    public void trace(String msg) {
        if (logLevel.isAtLeast(LEVEL.TRACE)) {
            Log.v(name, msg);
            writeLine(LEVEL.TRACE, msg);

        }
    }

    @Override
    public void warn(String format, Object[] arguments) {
        if (logLevel.isAtLeast(LEVEL.WARN)) {
            String msg = formatArray(format, arguments);
            Log.w(name, msg);
            writeLine(LEVEL.WARN, msg);
        }
    }

    @Override
    public void info(String format, Object[] arguments) {
        if (logLevel.isAtLeast(LEVEL.INFO)) {
            String msg = formatArray(format, arguments);
            Log.i(name, msg);
            writeLine(LEVEL.INFO, msg);
        }
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        if (logLevel.isAtLeast(LEVEL.INFO)) {
            String msg = formatMessage(format, arg1, arg2);

            Log.i(name, msg);
            writeLine(LEVEL.INFO, msg);
        }
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        if (logLevel.isAtLeast(LEVEL.WARN)) {
            String msg = formatMessage(format, arg1, arg2);
            Log.w(name, msg);
            writeLine(LEVEL.WARN, msg);
        }
    }

    @Override
    public void debug(String msg) {
        if (logLevel.isAtLeast(LEVEL.DEBUG)) {
            Log.d(name, msg);
            writeLine(LEVEL.DEBUG, msg);
        }
    }

    /**
     * Declared after the methods but set by both constructors; setLevel can change it later.
     */
    private LEVEL logLevel = LEVEL.OFF;

    /**
     * Loggers made through this constructor get TRACE and log everything, while createLogger
     * derives the level from text. name is the field inherited from the SLF4J base class and
     * serves as the logcat tag.
     */
    public AndroidLogger(String name) {
        this(name, LEVEL.TRACE);
    }

    private AndroidLogger(String name, LEVEL level) {
        this.name = name;
        this.logLevel = level;
        Log.d(TAG, "Created AndroidLogger for " + name + ", " + level);
    }

    /**
     * Example: level Info gives INFO, so debug and trace calls are skipped. An unknown level such
     * as verbose gives OFF, and the logger writes nothing.
     */
    public static Logger createLogger(String name, String level) {
        return new AndroidLogger(name, parseLevel(level));
    }

    private String formatMessage(String format, Object arg1, Object arg2) {
        return MessageFormatter.format(format,
                                                        arg1,
                                                        arg2).getMessage();
    }

    private String formatArray(String format, Object[] arguments) {
        return MessageFormatter.arrayFormat(format, arguments)
                                                  .getMessage();
    }

    private void writeLine(LEVEL level, String msg) {
        writeEntry(level, msg, null);
    }

    @Override
    public boolean isTraceEnabled() {
        return logLevel.isAtLeast(LEVEL.TRACE);
    }

    /**
     * Empty or unknown text switches this logger off.
     */
    public void setLevel(String level) {
        this.logLevel = parseLevel(level);
    }

    @Override
    public boolean isWarnEnabled() {
        return logLevel.isAtLeast(LEVEL.WARN);
    }

    @Override
    public boolean isDebugEnabled() {
        return logLevel.isAtLeast(LEVEL.DEBUG);
    }

    @Override
    public boolean isErrorEnabled() {
        return logLevel.isAtLeast(LEVEL.ERROR);
    }

    @Override
    public boolean isInfoEnabled() {
        return logLevel.isAtLeast(LEVEL.INFO);
    }

}
