/*
 * Turns log calls into DTOs and hands them to a queue that runs as a task on one background
 * thread. open starts that task, and with QueuedLogWriter any entries logged earlier wait in its
 * queue. close asks the queue to stop and then shuts the executor, which lets the running task
 * finish rather than interrupting it.
 */
package io.mpos.logging;

import io.mpos.platform.MposLogger;
import io.mpos.shared.processors.sydatra.services.response.dto.LogMessageDTO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QueuedMposLogger implements MposLogger {
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private LogMessageQueue logQueue;

    public QueuedMposLogger(LogMessageQueue logQueue) {
        this.logQueue = logQueue;
    }

    @Override
    public void open() {
        executor.execute(logQueue);
    }

    @Override
    public void close() {
        logQueue.stop();
        executor.shutdown();
    }

    @Override
    public void log(int level, String tag, String msg, Exception e) {
        // The stack trace follows a newline, so a message logged without an exception still ends
        // in that newline.
        LogMessageDTO message = new LogMessageDTO(level, tag, msg + "\n" + stackTraceToString(e));
        logQueue.enqueue(message);
    }

    private String stackTraceToString(Exception e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
