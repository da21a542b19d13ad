package io.mpos.shared.helper;

import io.mpos.errors.MposError;
import io.mpos.platform.MposLogger;
import io.mpos.specs.helper.EnDecodeHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Convenience class to log a message.
 * Usage:
 * <pre>
 * {@code
 *     Log.t("MyClass", "This is my trace.");
 *     Log.d("MyClass", "This is my debug.");
 *     ...
 * }
 * </pre>
 * In order to get the actual logging to work the Log class needs to have the Loggers ({@link MposLogger}) before:
 * <code>Log.addOrReplace("LOGCAT", myLogger);</code>
 * <p/>
 * The Log class equates Loggers ({@link MposLogger}) by a name (a String). That way they can be removed, replaced, closed etc.
 * If a Logger is added with a name (key) that already exists, the old Logger will be replaced.
 * <p/>
 * All registered Loggers will be used to perform the logging (with min. log level).
 * <p/>
 * The {@link LogCallback} gives feedback on each logged message and can be
 * registered/unregistered via <code>registerCallback(LogCallback)</code> and <code>unregisterCallback(LogCallback)</code>
 */
public final class Log {
    /**
     * Backed by a ConcurrentHashMap, so callbacks can be registered or removed while another
     * thread is iterating in informCallbacks, without a ConcurrentModificationException. Null
     * entries are rejected by the map, which is why registerCallback returns early on null.
     */
    private static Set<LogCallback> callbacks = Collections.newSetFromMap(new ConcurrentHashMap<LogCallback, Boolean>());

    /**
     * Levels are compared numerically, so their ascending order is the rule the filters rely on.
     * NEVER is left out of ALL_LEVELS because it is only meant as a threshold.
     */
    public static final int TRACE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int NEVER = 7;
    public static final int[] ALL_LEVELS = {TRACE, DEBUG, INFO, WARN, ERROR};

    /**
     * A log message longer than this will explicitly be split into more log messages.
     */
    private static final int LOGCAT_LINE_MAX_LENGTH = 4000;

    /**
     * Minimal log level to log. Default is TRACE.
     */
    private static int LOG_LEVEL = TRACE;

    /**
     * Minimal logLevel to pass a message to the registered loggers. Default is TRACE
     */
    private static int LOG_THIS_AND_ABOVE_TO_LOGCAT = LOG_LEVEL;

    /**
     * Keyed by the name given to addOrReplace. The concurrent map lets internalLog iterate while
     * loggers are added or removed.
     */
    private static Map<String, MposLogger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * False until init runs, so t() and d() calls are dropped before then.
     */
    private static boolean DEBUG_BUILD = false;

    /**
     * Set the minimal log level to log to.
     * This means when logging to a message that has a lower level it will be ignored.
     * The logLevel is used for all loggers.
     *
     * @param logLevel the new log level setting.
     *                 Values can e.g. be <code>TRACE, DEBUG, INFO, WARN, ERROR </code> and <code>NEVER</code>. Of course custom numbers can be used.
     */
    public static void setLogLevel(int logLevel) {
        LOG_LEVEL = logLevel;
    }

    /**
     * Get the minimal log level.
     * This means when logging to a message that has a lower level it will be ignored.
     * The logLevel is used for all loggers.
     *
     * @return logLevel the current log level setting.
     */
    public static int getLogLevel() {
        return LOG_LEVEL;
    }

    /**
     * Set the minimal log level from which messages are passed to the registered loggers.
     *
     * @param logLevel The log level to use.
     *                 Values can e.g. be <code>TRACE, DEBUG, INFO, WARN, ERROR </code>. Of course custom numbers can be used.
     */
    public static void setLogToLogcatFrom(int logLevel) {
        LOG_THIS_AND_ABOVE_TO_LOGCAT = logLevel;
    }

    /**
     * Add a new Logger to the Log-delegate list. This will close and <b>remove</b> any existing {@link MposLogger} with this key.
     * If the value logger is null it will not be registered but the buildMode will still be set.
     *
     * @param buildMode release builds should set this to false, dev and test builds to true
     * @param key       the name of the Logger (used for later reference to the logger)
     * @param logger    the Logger to add
     */
    public static void init(String key, MposLogger logger, boolean buildMode) {
        if (logger != null) {
            addOrReplace(key, logger);
        }
        // Applied even when logger is null, so init can switch the build mode alone.
        DEBUG_BUILD = buildMode;
    }

    /**
     * Clear all registered {@link MposLogger} from the Log class.
     */
    public static void clear() {
        // Every logger is closed before the map is emptied, so none is dropped while still open.
        for (MposLogger logger : LOGGERS.values()) {
            logger.close();
        }
        LOGGERS.clear();
    }

    /**
     * Add a new Logger to the Log-delegate list. This will close and <b>remove</b> any existing {@link MposLogger} with this key.
     *
     * @param key    the name of the Logger (used for later reference to the logger)
     * @param logger the Logger to add
     */
    public static void addOrReplace(String key, MposLogger logger) {
        if (key != null && logger != null) {
            // The old logger under this key is closed before the new one is opened, so two loggers
            // never hold the same key.
            if (LOGGERS.containsKey(key)) {
                remove(key);
            }

            // The logger is opened before it becomes visible in LOGGERS, so doLog never writes to
            // an unopened logger.
            logger.open();
            LOGGERS.put(key, logger);
        } else {
            throw new IllegalArgumentException("The key/logger cannot be null");
        }
    }

    /**
     * Remove a Logger from the list of Loggers. This will close and remove the Logger indicated by the key.
     *
     * @param key the key of the Logger (as choosen via addOrReplace)
     */
    public static void remove(String key) {
        if (key != null) {
            MposLogger logger = LOGGERS.remove(key);
            if (logger != null) {
                logger.close();
            }
        } else {
            throw new IllegalArgumentException("The key/logger cannot be null");
        }
    }

    //========================================== SHORTCUT/CONVENIENCE METHODS =========================================//

    // trace and debug messages are only logged in debug builds
    public static void t(String tag, String msg) {
        if (DEBUG_BUILD) {
            doLog(tag, msg, TRACE);
        }
    }

    /**
     * Null and empty arrays get placeholders, so EnDecodeHelper.fromHex only ever receives at
     * least one byte.
     */
    public static void t(String tag, String msg, byte[] rawBytes) {
        if (!DEBUG_BUILD) {
            return;
        }

        if (rawBytes == null) {
            doLog(tag, msg + " " + "<null>", TRACE);
        } else if (rawBytes.length == 0) {
            doLog(tag, msg + " " + "<empty byte array>", TRACE);
        } else {
            doLog(tag, msg + " " +
                    EnDecodeHelper.fromHex(rawBytes),
                    TRACE);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG_BUILD) {
            doLog(tag, msg, DEBUG);
        }
    }

    public static void i(String tag, String msg) {
        doLog(tag, msg, INFO);
    }

    public static void w(String tag, String msg) {
        doLog(tag, msg, WARN);
    }

    public static void w(String tag, String msg, Exception exception) {
        doLog(tag, msg, WARN, exception);
    }

    public static void w(String tag, String msg, MposError error) {
        // The error's string form is appended directly after msg with no separator.
        doLog(tag, msg + error, WARN);
    }

    public static void e(String tag, String msg, Exception exception) {
        doLog(tag, msg, ERROR, exception);
    }

    public static void e(String tag, String msg) {
        doLog(tag, msg, ERROR);
    }

    public static void e(String tag, String msg, MposError error) {
        doLog(tag, msg + error, ERROR);
    }

    //========================================= THE ACTUAL LOG METHOD ========================================//
    protected static void doLog(String tag, String msg, int logLevel) {
        doLog(tag, msg, logLevel, null);
    }

    protected static void doLog(String tag, String msg, int logLevel, Exception exception) {
        // The threshold check runs before clamping. With LOG_LEVEL at NEVER (7), even ERROR (6) is
        // dropped, but a custom level 9 passes and is then logged as ERROR.
        if (logLevel < LOG_LEVEL) {
            return;
        }

        // limit the levels to the range from TRACE to ERROR
        if (logLevel < TRACE) {
            logLevel = TRACE;
        }
        if (logLevel > ERROR) {
            logLevel = ERROR;
        }

        // Null checks must come before the length checks, or length() would throw. After these
        // steps, loggers and LogMessage never see a null or empty tag or message.
        if (msg == null)
            msg = "<null>";

        if (tag == null)
            tag = "<null>";

        if (msg.length() == 0)
            msg = "<empty>";

        if (tag.length() == 0)
            tag = "<empty>";

        // pass message to the registered loggers, split into chunks if too long
        if (logLevel >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
            // Example with a 9000-char message and maxLen 4000: outputCount is 2, giving chunks
            // [0,4000), [4000,8000) and [8000,9000). Every chunk is passed with the same
            // exception.
            if (msg.length() > Log.LOGCAT_LINE_MAX_LENGTH) {
                int maxLen = Log.LOGCAT_LINE_MAX_LENGTH;
                int outputCount = (msg.length() - 1) / maxLen;
                for (int i = 0; i <= outputCount; i++) {
                    int endPos = maxLen * (i + 1);
                    if (endPos >= msg.length()) {
                        internalLog(logLevel, tag, msg.substring(maxLen * i), exception);
                    } else {
                        internalLog(logLevel, tag, msg.substring(maxLen * i, endPos), exception);
                    }
                }
            } else {
                internalLog(logLevel, tag, msg, exception);
            }
        }

        // Returning here skips building a LogMessage when nobody listens. Callbacks receive the
        // whole unsplit message, whatever the logcat threshold is.
        if (callbacks.isEmpty()) {
            return; // no callbacks
        }

        // inform callbacks
        informCallbacks(new LogMessage(tag, msg, logLevel, exception));
    }

    private static void internalLog(int level, String tag, String msg, Exception exception) {
        for (MposLogger logger : LOGGERS.values()) {
            logger.log(level, tag, msg, exception);
        }
    }

    private static void informCallbacks(LogMessage logMessage) {
        for (LogCallback callback : callbacks) {
            if (callback == null)
                continue;

            // Only Exception is caught, so a failing callback is reported as a warning to the
            // registered loggers and the remaining callbacks are still informed.
            try {
                callback.newLogMessage(logMessage);
            } catch (Exception e) {
                if (WARN >= LOG_LEVEL && WARN >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
                    internalLog(WARN, "Log", "The registered LoggerCallback of '" + callback.getClass() + "' has thrown an exception: " + e.getLocalizedMessage(), null);
                }
            }
        }
    }

    //======================================== CALLBACK REGISTRATION =================================================//

    /**
     * Register a {@link LogCallback} for {@link LogMessage}s.
     *
     * @param callback called for each log
     */
    public static void registerCallback(LogCallback callback) {
        if (callback == null) {
            return;
        }
        callbacks.add(callback);
    }

    /**
     * Unregister a {@link LogCallback} that was before registered via {@link #registerCallback(LogCallback)}
     *
     * @param callback called for each log
     */
    public static void unregisterCallback(LogCallback callback) {
        if (callback == null) {
            return;
        }
        callbacks.remove(callback);
    }

    /**
     * Immutable snapshot of one message as it looked after doLog applied its placeholders and
     * clamping. It can only be created inside Log.
     */
    public static class LogMessage {
        private final String mTag;
        private final String mMsg;
        private final int mLevel;
        private final Exception mException;

        private String mCachedSting = null;

        private final int MAX_LENGTH_TAG = 15;
        /**
         * Tags are right-aligned to a width of 15. For example, WARN, "Log", "x" gives "W/
         * Log: x".
         */
        private final String FORMAT_STRING = "%c/%" + MAX_LENGTH_TAG + "s: %s";


        private LogMessage(String tag, String msg, int level, Exception exception) {
            this.mTag = tag;
            this.mMsg = msg;
            this.mLevel = level;
            this.mException = exception;
        }

        @Override
        public String toString() {
            if (mCachedSting == null) {
                // Falls back to a space. For messages built by doLog this is never reached,
                // because levels are already clamped to TRACE..ERROR.
                char levelChar = 0x20;
                switch (mLevel) {
                    case TRACE:
                        levelChar = 'T';
                        break;
                    case DEBUG:
                        levelChar = 'D';
                        break;
                    case INFO:
                        levelChar = 'I';
                        break;
                    case WARN:
                        levelChar = 'W';
                        break;
                    case ERROR:
                        levelChar = 'E';
                        break;
                }

                String tag = mTag;
                // Longer tags are cut to 15 chars so the message column stays aligned. mTag is
                // never null here because doLog replaced null.
                if (mTag.length() > MAX_LENGTH_TAG) {
                    tag = mTag.substring(0, MAX_LENGTH_TAG);
                }
                mCachedSting = String.format(FORMAT_STRING, levelChar, tag, mMsg);
            }
            return mCachedSting;
        }

        public String getTag() {
            return mTag;
        }

        public String getMsg() {
            return mMsg;
        }

        public int getLevel() {
            return mLevel;
        }

        public Exception getException() {
            return mException;
        }

        /**
         * Returns an empty string rather than null when no exception was attached.
         */
        public String getExceptionStackTraceAsString() {
            if (mException == null) {
                return "";
            }
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            mException.printStackTrace(printWriter);
            return writer.toString();
        }
    }
}
