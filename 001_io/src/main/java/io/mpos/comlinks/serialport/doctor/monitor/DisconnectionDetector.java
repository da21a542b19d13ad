/*
 * Polls the serial port at a fixed interval and tells the listener when the port's probe reports
 * it. The listener is called on every check for as long as that condition holds, so it can be
 * notified repeatedly. Stopping shuts the executor down for good.
 */
package io.mpos.comlinks.serialport.doctor.monitor;

import io.mpos.comlinks.serialport.io.SerialPortIo;
import io.mpos.comlinks.serialport.doctor.config.Settings;
import io.mpos.shared.helper.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DisconnectionDetector {

    private SerialPortIo serialPort;
    private DisconnectionListener confirmer;
    private Settings settings;
    private ScheduledExecutorService scheduler;

    public DisconnectionDetector(SerialPortIo serialPort, Settings settings, DisconnectionListener confirmer) {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.serialPort = serialPort;
        this.settings = settings;
        this.confirmer = confirmer;
    }

    public void start() {
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                // notify the listener once the port is no longer held by this connection
                if (!serialPort.isDisconnected()) {
                    confirmer.onDisconnected();
                }
            }
        };

        // The frame timeout is reused as the polling period, so with 4000 ms the first check comes
        // after 4 s. Each later check starts 4 s after the previous one ends.
        int interval = settings.getFrameTimeout();
        scheduler.scheduleWithFixedDelay(checkTask, interval, interval, TimeUnit.MILLISECONDS);

        Log.i("DisconnectionDetector", "Start checking for disconnect with interval " + interval);
    }

    /**
     * After this call, a further start would be rejected by the executor.
     */
    public void stop() {
        scheduler.shutdownNow();
    }

    public interface DisconnectionListener {
        void onDisconnected();
    }

}
