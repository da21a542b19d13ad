package io.mpos.shared.helper;

/**
 * Gets informed about every message logged through {@link Log}.
 */
public interface LogCallback {

    void newLogMessage(Log.LogMessage logMessage);
}
