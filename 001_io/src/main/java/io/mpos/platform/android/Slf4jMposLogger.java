/*
 * Forwards SDK log calls synchronously to SLF4J, using a logger named after each call's tag. open
 * and close do nothing, so the logger works without opening.
 */
package io.mpos.platform.android;

import io.mpos.platform.MposLogger;
import io.mpos.shared.helper.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Slf4jMposLogger implements MposLogger {

    /**
     * Static and shared by all instances; log resolves its own logger per call instead.
     */
    private static Logger slf4jLogger;

    @Override
    public final void open() {}

    @Override
    public final void close() {}

    @Override
    public final void log(final int severity, final  String tag, final  String message, final  Exception throwable) {

        final Logger slf4jLogger = LoggerFactory.getLogger(tag);

        // Only WARN and ERROR pass the throwable on; lower levels drop it. A severity outside
        // these five Log constants is ignored without output.
        switch (severity) {
            case Log.TRACE: // verbose
                slf4jLogger.trace(message);
                break;
            case Log.DEBUG:
                slf4jLogger.debug(message);
                break;
            case Log.INFO:
                slf4jLogger.info(message);
                break;
            case Log.WARN:
                slf4jLogger.warn(message, throwable);
                break;
            case Log.ERROR:
                slf4jLogger.error(message, throwable);
                break;
            default:
                break;
        }
    }
}
