/*
 * Turns logging calls into messages for a LogDispatcher that runs on a single background thread.
 * open submits the dispatcher to the executor, and log builds a DTO for each call and enqueues it.
 * close enqueues the dispatcher's stop marker before shutting the executor down, so messages
 * queued earlier are still taken first.
 */
package io.mpos.internal.logging;

import io.mpos.platform.MposLogger;
import io.mpos.shared.processors.sydatra.services.response.dto.LogMessageDTO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QueuedRemoteLogger implements MposLogger {

    private ExecutorService executor;
    private LogDispatcher dispatcher;

    public QueuedRemoteLogger(LogDispatcher dispatcher) {
        this.executor = Executors.newSingleThreadExecutor();
        this.dispatcher = dispatcher;
    }

    @Override
    public final void open() {
        executor.execute(dispatcher);
    }

    @Override
    public final void close() {
        dispatcher.stop();
        executor.shutdown();
    }

    @Override
    public final void log(final int severity, final  String tag, final  String message, final  Exception throwable) {
        // The message always gets a trailing newline. With a throwable, its full printed stack
        // trace follows; otherwise nothing does.
        final LogMessageDTO dto = new LogMessageDTO(severity, tag, message + "\n" + ((throwable == null) ? "" : getStackTrace(throwable)));
        dispatcher.enqueue(dto);
    }

    private String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }
}
