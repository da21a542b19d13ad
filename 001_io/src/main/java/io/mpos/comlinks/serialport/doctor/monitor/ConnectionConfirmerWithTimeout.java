/*
 * Signals the listener once incoming messages have gone quiet. Each received message adds one to a
 * counter and schedules a decrement after the confirmation timeout. The listener fires only when a
 * decrement brings the counter back to zero. That moment is one confirmation timeout after the
 * latest message that had no newer message behind it.
 */
package io.mpos.comlinks.serialport.doctor.monitor;

import io.mpos.comlinks.serialport.doctor.config.Settings;
import io.mpos.shared.communicationmodules.FinishListener;
import io.mpos.shared.helper.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionConfirmerWithTimeout {

    private ScheduledExecutorService scheduler;
    private AtomicInteger pendingCount;
    private Settings timeoutSettings;
    private FinishListener listener;

    public ConnectionConfirmerWithTimeout(Settings timeoutSettings, FinishListener listener) {
        this.scheduler = Executors.newScheduledThreadPool(3);
        this.pendingCount = new AtomicInteger(0);
        this.timeoutSettings = timeoutSettings;
        this.listener = listener;
    }

    public void onMessageReceived() {
        pendingCount.incrementAndGet();
        startTimeout();
    }

    public void stop() {
        scheduler.shutdownNow();
    }

    private void startTimeout() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // With the 1500 ms timeout, messages at 0 and 1000 ms decrement at 1500 (2 to 1)
                // and at 2500 (1 to 0), so onFinished runs once, at 2500.
                if (pendingCount.decrementAndGet() == 0) {
                    listener.onFinished(null);
                }
            }
        };

        Log.i("ConnectionConfirmerWithTimeout", "Message received, starting a timeout");
        scheduler.schedule(task, timeoutSettings.getConfirmationTimeout(), TimeUnit.MILLISECONDS);
    }
}
