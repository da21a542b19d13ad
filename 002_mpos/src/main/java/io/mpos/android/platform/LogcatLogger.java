/*
 * Forwards SDK log calls to Logcat; open and close are no-ops.
 */
package io.mpos.android.platform;

import android.util.Log;

import io.mpos.platform.MposLogger;

public class LogcatLogger implements MposLogger {

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	/**
	 * The exception is passed on only for WARN and ERROR, and any level outside the five listed
	 * cases, such as ASSERT, is dropped.
	 */
	@Override
	public void log(int level, String tag, String msg, Exception e) {
		switch (level) {
			case Log.VERBOSE: Log.v(tag, msg); break;
			case Log.WARN: Log.w(tag, msg, e); break;
			case Log.DEBUG: Log.d(tag, msg); break;
			case Log.ERROR: Log.e(tag, msg, e); break;
			case Log.INFO: Log.i(tag, msg); break;
		}
	}

}
