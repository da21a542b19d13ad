package io.mpos.shared.helper;

/**
 * Informed of every message logged through Log, once registered with Log.registerCallback.
 */
public interface LogCallback {

    void newLogMessage(Log.LogMessage logMessage);
}
