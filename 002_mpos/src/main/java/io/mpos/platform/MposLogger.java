/*
 * Declares a logger with explicit open, log and close calls.
 */
package io.mpos.platform;

public interface MposLogger {
    void open();
    void log(int priority, String tag, String logLine, Exception exception);
    void close();
}
