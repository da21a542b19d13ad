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
 * Class for logging to the registered loggers and optionally to external places aka Callback
 *
 */
public final class Log {

    /**
     * Concurrent set, so callbacks can be added or removed while a message is delivered without a
     * ConcurrentModificationException; registering the same callback twice keeps one entry.
     */
    private static Set<LogCallback> callbacks = Collections.newSetFromMap(new ConcurrentHashMap<LogCallback, Boolean>());

    public static final int TRACE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * One above ERROR. LOG_LEVEL is checked before any clamping, so setting the log level to NEVER
     * suppresses every message, including those to callbacks.
     */
    public static final int NEVER = 7;
    public static final int[] ALL_LEVELS = {TRACE, DEBUG, INFO, WARN, ERROR};

    private static final int LOGCAT_LINE_MAX_LENGTH = 4000;

    /**
     * Messages below this level are dropped entirely, for registered loggers and callbacks alike.
     */
    private static int LOG_LEVEL = TRACE;

    /**
     * Gates only the registered MposLogger instances; callbacks still receive messages below this
     * level.
     */
    private static int LOG_THIS_AND_ABOVE_TO_LOGCAT = TRACE;

    private static Map<String, MposLogger> LOGGERS = new ConcurrentHashMap<String, MposLogger>();

    private static boolean DEBUG_BUILD = false;

    public static void setLogLevel(int logLevel) {
        Log.LOG_LEVEL = logLevel;
    }

    public static int getLogLevel() {
        return LOG_LEVEL;
    }

    /**
     * Sets the minimum level from which messages are passed to the registered loggers
     *
     * @param logLevel the minimum level
     */
    public static void setLogToLogcatFrom(int logLevel) {
        Log.LOG_THIS_AND_ABOVE_TO_LOGCAT = logLevel;
    }

    /**
     * This will add the specified logger, if any, and set whether this is a debug build
     * @param key Is the internal key for the logger
     * @param logger The logger to initialize
     * @param withDebug Is debug build or not ?
     */
    public static void init(final String key, MposLogger logger, final boolean withDebug) {
        // A null logger is skipped, but the debug flag is still applied.
        if (logger != null) {
            addOrReplace(key, logger);
        }
        DEBUG_BUILD = withDebug;
    }

    public static boolean isDebugBuild() {
        return DEBUG_BUILD;
    }

    /**
     * This will
     * 1) go through all loggers and call {@link MposLogger#close()}
     * 2) empty internal list of loggers
     */
    public static void clear() {
        for (MposLogger logger : LOGGERS.values()) {
            logger.close();
        }
        LOGGERS.clear();
    }

    /**
     * Add a logger under an explicit name, replacing and closing any logger registered under that name
     *
     * @param name Name of the logger
     * @param logger Logger itself
     */
    public static void addOrReplace(String name, MposLogger logger) {
        if (name == null || logger == null) {
            throw new IllegalArgumentException("The key/logger cannot be null");
        }
        // An existing logger under the same name is closed first, and the new one is opened before
        // it is put, so it never receives messages unopened.
        if (LOGGERS.containsKey(name)) {
            remove(name);
        }
        logger.open();
        LOGGERS.put(name, logger);
    }

    /**
     * This will try to find the logger and then call {@link MposLogger#close()}
     *
     * @param name The name of the logger
     */
    public static void remove(String name) {
        if (name == null) {
            throw new IllegalArgumentException("The key/logger cannot be null");
        }
        MposLogger logger = LOGGERS.remove(name);
        if (logger != null) {
            logger.close();
        }
    }

    /**
     * Logs only in debug builds.
     */
    public static void t(String tag, String msg) {
        // TRACE output appears only after init with withDebug true; otherwise even LOG_LEVEL TRACE
        // shows nothing.
        if (DEBUG_BUILD) {
            doLog(tag, msg, TRACE);
        }
    }

    public static void t(String tag, String msg, byte[] bytes) {
        if (!DEBUG_BUILD) {
            return;
        }

        // handle possible input
        if (bytes == null) {
            // Null and empty arrays get distinct markers so the two cases can be told apart in the
            // output.
            doLog(tag, msg + " <null>", TRACE);
            return;
        }

        if (bytes.length == 0) {
            doLog(tag, msg + " <empty byte array>", TRACE);
            return;
        }

        doLog(tag, msg + " " + EnDecodeHelper.fromHex(bytes), TRACE);
    }

    public static void d(String tag, String msg) {
        // Like t, debug output needs a debug build.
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

    public static void w(String tag, String msg, Exception e) {
        doLog(tag, msg, WARN, e);
    }

    public static void w(String tag, String msg, MposError mposError) {
        // The error's string form is appended with no separator, and no exception is passed along.
        msg += mposError;
        doLog(tag, msg, WARN);
    }

    public static void e(String tag, String msg, Exception e) {
        doLog(tag, msg, ERROR, e);
    }

    public static void e(String tag, String msg) {
        doLog(tag, msg, ERROR);
    }

    public static void e(String tag, String msg, MposError mposError) {
        msg += mposError;
        doLog(tag, msg, ERROR);
    }

    protected static void doLog(String tag, String msg, int logLevel) {
        doLog(tag, msg, logLevel, null);
    }

    protected static void doLog(String tag, String msg, int logLevel, Exception e) {
        // The level filter runs before clamping, so an out-of-range level is compared as given.
        if (logLevel < LOG_LEVEL) {
            return;
        }

        // Clamped to TRACE..ERROR (android.util.Log VERBOSE 2 to ERROR 6) so LogMessage.toString
        // always finds a level letter.
        if (logLevel < TRACE) {
            logLevel = TRACE;
        } else if (logLevel > ERROR) {
            logLevel = ERROR;
        }

        // Null and empty tag or message are replaced by markers, so loggers and callbacks never
        // receive null or empty strings.
        if (msg == null) {
            msg = "<null>";
        }

        if (tag == null) {
            tag = "<null>";
        }

        // handle possible input
        if (msg.length() == 0) {
            msg = "<empty>";
        }

        if (tag.length() == 0) {
            tag = "<empty>";
        }

        if (logLevel >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
            // Long messages are split into 4000-character chunks, each sent with the same tag and
            // exception. Example: 9000 characters gives number 2 and chunks 0-4000, 4000-8000 and
            // 8000-9000.
            if (msg.length() > LOGCAT_LINE_MAX_LENGTH) {
                int number = (msg.length() - 1) / LOGCAT_LINE_MAX_LENGTH;
                for (int i = 0; i <= number; i++) {
                    int end;
                    if ((end = LOGCAT_LINE_MAX_LENGTH * (i + 1)) >= msg.length()) {
                        internalLog(logLevel, tag, msg.substring(i * LOGCAT_LINE_MAX_LENGTH), e);
                    } else {
                        internalLog(logLevel, tag, msg.substring(i * LOGCAT_LINE_MAX_LENGTH, end), e);
                    }
                }
            } else {
                internalLog(logLevel, tag, msg, e);
            }
        }

        // if no callbacks added
        if (callbacks.isEmpty() ) {
            return;
        }

        // Callbacks get the whole unsplit message, whatever the logger threshold.
        LogMessage message = new LogMessage(tag, msg, logLevel, e);
        informCallbacks(message);
    }

    private static void internalLog(int level, String tag, String msg, Exception e) {
        for (MposLogger logger : LOGGERS.values()) {
            logger.log(level, tag, msg, e);
        }
    }

    private static void informCallbacks(LogMessage logMessage) {
        // A throwing callback is caught and reported as a warning to the registered loggers only, so
        // the remaining callbacks are still informed.
        for (LogCallback cb : callbacks) {
            if (cb != null) {
                try {
                    cb.newLogMessage(logMessage);
                } catch (Exception e) {
                    if (WARN >= LOG_LEVEL && WARN >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
                        internalLog(WARN, "Log", "The registered LoggerCallback of '" + cb.getClass() + "' has thrown an exception: " + e
                                .getLocalizedMessage(), null);
                    }
                }
            }
        }

    }

    /**
     * Registers a callback that will get informed about log messages.
     *
     * @param callback the callback to add
     */
    public static void registerCallback(LogCallback callback) {
        // Null is ignored instead of rejected.
        if (callback == null) {
            return;
        }
        callbacks.add(callback);
    }

    /**
     * Unregisters a callback that will no longer be informed about log messages.
     *
     * @param callback the callback to remove
     */
    public static void unregisterCallback(LogCallback callback) {
        if (callback == null) {
            return;
        }
        callbacks.remove(callback);
    }


    /**
     * Snapshot of one log call handed to callbacks. The formatted string is built on the first
     * toString and cached, which is valid because all fields are final.
     */
    public static class LogMessage {
        private final String mTag;
        private final String mMsg;
        private final int mLevel;
        private final Exception mException;

        private String mCachedSting = null;

        private final int MAX_LENGTH_TAG = 15;
        /**
         * %15s right-aligns the tag in a 15-character column, matching MAX_LENGTH_TAG. Example:
         * INFO with tag "Log" gives "I/", 12 spaces, "Log: " and the message.
         */
        private final String FORMAT_STRING = "%c/%15s: %s";

        private LogMessage(String tag, String msg, int logLevel, Exception e) {
            mTag = tag;
            mMsg = msg;
            mLevel = logLevel;
            mException = e;
        }

        @Override
        public String toString() {
            if (mCachedSting == null) {
                int logLevelChar = ' ';
                switch (mLevel) {
                    case TRACE:
                        logLevelChar = 'T';
                        break;
                    case DEBUG:
                        logLevelChar = 'D';
                        break;
                    case INFO:
                        logLevelChar = 'I';
                        break;
                    case WARN:
                        logLevelChar = 'W';
                        break;
                    case ERROR:
                        logLevelChar = 'E';
                        break;
                }

                // Longer tags are cut to 15 characters so the column width stays fixed.
                if (mTag.length() > MAX_LENGTH_TAG) {
                    mCachedSting = String.format(FORMAT_STRING, logLevelChar, mTag.substring(0, MAX_LENGTH_TAG), mMsg);
                } else {
                    mCachedSting = String.format(FORMAT_STRING, logLevelChar, mTag, mMsg);
                }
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

        public String getExceptionStackTraceAsString() {
            // Returns an empty string, not null, when there was no exception.
            if (mException == null) {
                return "";
            }
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            mException.printStackTrace(printWriter);
            return result.toString();
        }
    }
}
