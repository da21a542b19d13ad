/*
 * Static logging front end: each call is filtered by a global minimum level, normalized, stamped
 * with a time and forwarded to the current MposLogger, then wrapped in a LogMessage for any
 * registered LogCallback. Two thresholds apply in order. LOG_LEVEL drops a message entirely, while
 * LOG_THIS_AND_ABOVE_TO_LOGCAT only decides whether the logger sees it, so callbacks can receive
 * messages the logger does not. Until init supplies a logger, output goes to standard out, and
 * trace and debug calls are dropped unless init marked the build as a debug build.
 */
package io.mpos.shared.helper;

import io.mpos.errors.MposError;
import io.mpos.platform.MposLogger;
import io.mpos.specs.helper.EnDecodeHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

public final class Log {

	/**
	 * Immutable snapshot handed to callbacks. It holds the tag and message after doLog has
	 * replaced null or empty values, and the clamped level, without the timestamp or chunking.
	 */
	public static class LogMessage {

		private final String mTag;
		private final String mMsg;
		private final int mLevel;
		private final Exception mException;

		private String mCachedSting = null;

		private final int MAX_LENGTH_TAG = 15;
		private final String FORMAT_STRING = "%c/%15s: %s";

		private LogMessage(String aTag, String aMsg, int aLevel, Exception aException) {
			mTag = aTag;
			mMsg = aMsg;
			mLevel = aLevel;
			mException = aException;
		}

		@Override
		public String toString() {
			// Formatted once on first use and then cached. The tag is cut to 15 chars and
			// right-aligned to width 15: level WARN, tag "Net" and message "x" give "W/", twelve
			// spaces, then "Net: x".
			if (mCachedSting == null) {
				int charLevel = ' ';
				switch (mLevel) {
				case TRACE:
					charLevel = 'T';
					break;
				case DEBUG:
					charLevel = 'D';
					break;
				case INFO:
					charLevel = 'I';
					break;
				case WARN:
					charLevel = 'W';
					break;
				case ERROR:
					charLevel = 'E';
					break;
				default:
					// not that interesting
				}
				if (mTag.length() > 15) {
					mCachedSting = String.format(FORMAT_STRING, (char) charLevel, mTag.substring(0, 15),
							mMsg);
				} else {
					mCachedSting = String.format(FORMAT_STRING, (char) charLevel, mTag, mMsg);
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
			// Empty when no exception was logged; otherwise the full printStackTrace output.
			if (mException == null) {
				return "";
			}
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			mException.printStackTrace(printWriter);
			return writer.toString();
		}
	}

	/**
	 * SimpleDateFormat keeps mutable state while formatting, so doLog formats under a lock on this
	 * instance.
	 */
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * A set, so registering the same callback twice keeps one entry.
	 */
	private static HashSet<LogCallback> callbacks = new HashSet<LogCallback>();

	// @formatter:off
	public static final int TRACE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	/**
	 * Higher than ERROR and left out of ALL_LEVELS. Passing it to setLogLevel silences every
	 * public logging method, since none of them logs above ERROR.
	 */
	public static final int NEVER = 7;
	public static final int[] ALL_LEVELS = { TRACE, DEBUG, INFO, WARN, ERROR };
	// @formatter:on

	// Chunking log messages
	private static final int LOGCAT_LINE_MAX_LENGTH = 4000;

	// The minimum level of messages that get logged.
	private static int LOG_LEVEL = TRACE;

	// All logs larger than or equal to this level are passed to the logger.
	private static int LOG_THIS_AND_ABOVE_TO_LOGCAT = LOG_LEVEL;

	private static MposLogger dummyLogger = new MposLogger() {
		@Override
		public void log(int aLevel, String aTag, String aMessage, Exception aException) {
			System.out.println(aTag + " -> " + aMessage + ":" + (aException != null ? aException : ""));
		}
	};

	private static MposLogger LOGGER = dummyLogger;
	private static boolean DEBUG_BUILD = false;

	public static void setLogLevel(int logLevel) {
		// Does not move the logger threshold, which was copied from LOG_LEVEL only once, at class
		// load.
		Log.LOG_LEVEL = logLevel;
	}

	public static int getLogLevel() {
		return Log.LOG_LEVEL;
	}

	/**
	 * Pass all messages at and above level @param logLevel to the logger.
	 * 
	 * @param logLevel
	 *            level cut-off
	 */
	public static void setLogToLogcatFrom(int logLevel) {
		Log.LOG_THIS_AND_ABOVE_TO_LOGCAT = logLevel;
	}

	/**
	 * A null logger keeps the current one, but the debug flag is always replaced.
	 */
	public static void init(MposLogger aController, boolean aIsDebugBuild) {
		if (aController != null) {
			LOGGER = aController;
		}
		DEBUG_BUILD = aIsDebugBuild;
	}

	public static void t(String tag, String msg) {
		if (!DEBUG_BUILD) {
			return;
		}
		doLog(tag, msg, TRACE);
	}

	public static void t(String tag, String msg, byte[] bytes) {
		if (!DEBUG_BUILD) {
			return;
		}
		// Null and empty arrays get readable markers instead of going through
		// EnDecodeHelper.fromHex.
		if (bytes == null) {
			doLog(tag, msg + " " + "<null>", Log.TRACE);
		} else if (bytes.length == 0) {
			doLog(tag, msg + " " + "<empty byte array>", Log.TRACE);
		} else {
			doLog(tag, msg + " " + EnDecodeHelper.fromHex(bytes), Log.TRACE);
		}
	}

	public static void d(String tag, String msg) {
		if (!DEBUG_BUILD) {
			return;
		}
		doLog(tag, msg, DEBUG);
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

	public static void w(String tag, String msg, MposError e) {
		// The error's toString is appended to the message; no exception object is passed on.
		doLog(tag, msg + e, WARN);
	}

	public static void e(String tag, String msg, Exception e) {
		doLog(tag, msg, ERROR, e);
	}

	public static void e(String tag, String msg) {
		doLog(tag, msg, ERROR);
	}

	public static void e(String tag, String msg, MposError e) {
		doLog(tag, msg + e, ERROR);
	}

	protected static void doLog(String tag, String msg, int level) {
		doLog(tag, msg, level, null);
	}

	protected static void doLog(String tag, String msg, int level, Exception e) {
		// The filter compares the raw level before clamping, so a level above ERROR passed to this
		// protected method is still logged, as ERROR.
		if (level < LOG_LEVEL) {
			return;
		}
		if (level < TRACE) {
			level = TRACE;
		}
		if (level > ERROR) {
			level = ERROR;
		}
		if (msg == null) {
			msg = "<null>";
		}
		if (tag == null) {
			tag = "<null>";
		}
		if (msg.length() == 0) {
			msg = "<empty>";
		}
		if (tag.length() == 0) {
			tag = "<empty>";
		}

		if (level >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
			String timeStamp;
			synchronized (DATE_FORMAT) {
				timeStamp = DATE_FORMAT.format(new Date());
			}
			String timedMsg = "[" + timeStamp + "]" + ": " + msg;
			// Splits the timestamped text into 4000-char pieces, each sent with the same level,
			// tag and exception. With the 16-char "[HH:mm:ss.SSS]: " prefix, a 9000-char message
			// becomes 9016 chars and numberOfMessages = 9015 / 4000 = 2, so pieces [0,4000),
			// [4000,8000) and [8000,9016) are logged.
			if (msg.length() > LOGCAT_LINE_MAX_LENGTH) {

				int numberOfMessages = (timedMsg.length() - 1) / LOGCAT_LINE_MAX_LENGTH;
				for (int i = 0; i <= numberOfMessages; i++) {
					int maxMessageLenght = LOGCAT_LINE_MAX_LENGTH * (i + 1);
					if (maxMessageLenght >= timedMsg.length()) {
						internalLog(level, tag,
								timedMsg.substring(i * LOGCAT_LINE_MAX_LENGTH), e);
					} else {
						internalLog(level, tag, timedMsg.substring(i
								* LOGCAT_LINE_MAX_LENGTH, maxMessageLenght), e);
					}
				}
			} else {
				internalLog(level, tag, timedMsg, e);
			}
		}

		// The LogMessage is built only when someone listens; callbacks get the message in one
		// piece and without the timestamp.
		if (callbacks.isEmpty()) {
			return;
		}
		LogMessage aLogMessage = new LogMessage(tag, msg, level, e);
		informCallbacks(aLogMessage);
	}

	private static void internalLog(int aLevel, String aTag, String aMessage, Exception aException) {
		LOGGER.log(aLevel, aTag, aMessage, aException);
	}

	private static void informCallbacks(LogMessage logMessage) {
		for (LogCallback logCallback : callbacks) {
			if (logCallback == null) {
				continue;
			}
			// Each callback is guarded separately, so one that throws does not stop the callbacks
			// after it.
			try {
				logCallback.newLogMessage(logMessage);
			} catch (Exception e) {
				// This warning goes straight to the logger, so callbacks are not notified of it.
				if (WARN >= LOG_LEVEL && WARN >= LOG_THIS_AND_ABOVE_TO_LOGCAT) {
					internalLog(WARN, Log.class.getSimpleName(), "The registered LoggerCallback of '" + logCallback.getClass()
							+ "' has thrown an exception: " + e.getLocalizedMessage(), null);
				}
			}
		}
	}

	public static void registerCallback(LogCallback callback) {
		if (callback == null) {
			return;
		}
		callbacks.add(callback);
	}

	public static void unregisterCallback(LogCallback callback) {
		if (callback == null) {
			return;
		}
		callbacks.remove(callback);
	}

}
