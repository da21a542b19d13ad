/*
 * Routes SDK log calls to android.util.Log by level. Only error and warning pass the exception on,
 * and any level other than the five handled ones is dropped silently. open() and close() do
 * nothing.
 */
package io.mpos.app.platform;

import android.util.Log;

import io.mpos.platform.MposLogger;

public class AndroidMposLogger implements MposLogger {

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void log(int level, String tag, String msg, Exception exception) {
        switch (level) {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg, exception);
                break;
            case Log.WARN:
                Log.w(tag, msg, exception);
                break;
        }

    }

}
