/*
 * One-shot watchdog that calls the listener if no new schedule or cancel arrives before the
 * timeout. Each schedule replaces the pending timer. The monitor on the scheduler guards the
 * shared future between callers. Once the timer fires, the scheduler shuts itself down, so later
 * schedule calls are ignored.
 */
package io.mpos.comlinks.serialport.doctor.monitor;

import io.mpos.shared.helper.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimeoutDetector {

    private ScheduledExecutorService scheduler;
    private TimeoutListener listener;
    private Future future;

    public TimeoutDetector(TimeoutListener listener) {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.listener = listener;
    }

    public void schedule(int timeout) {
        // Without this check, scheduling on a shut-down executor would throw
        // RejectedExecutionException.
        if (scheduler.isShutdown()) {
            Log.w("TimeoutDetector", "Timeout tracker is already shutdown, ignoring scheduling");
            return;
        }

        synchronized (scheduler) {
            // cancel any existing future
            if (future != null) {
                // Passing false lets a timeout that is already running finish instead of
                // interrupting it.
                future.cancel(false);
            }

            // schedule new timeout
            future = scheduler.schedule(timeoutTask, timeout, TimeUnit.MILLISECONDS);

            Log.i("TimeoutDetector", "Request to process message with timeout (" + timeout + "), " +
                "scheduling new future " + future);
        }
    }

    public void cancel() {
        // delete any pending timeout
        synchronized (scheduler) {
            if (future != null) {
                future.cancel(false);
                future = null;

                Log.i("TimeoutDetector", "Request to cancel timeout, invalidating future " + future);
            }
        }
    }

    public void stop() {
        cancel();
        scheduler.shutdownNow();
    }

    private final Callable timeoutTask = new Callable() {
        @Override
        public Void call() {
            Log.i("TimeoutDetector", "Timeout expired, triggering callback");
            // Shutting down here makes the detector single use. Once the callback runs, this
            // instance cannot be rearmed, and a new detector is needed for the next timeout.
            scheduler.shutdown();

            if (listener != null) {
                listener.onTimeout();
            }

            return null;
        }
    };


    public interface TimeoutListener {
        void onTimeout();
    }
}
