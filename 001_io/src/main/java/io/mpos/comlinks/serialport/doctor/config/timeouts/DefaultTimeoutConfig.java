/*
 * Fixed timeout values, in milliseconds, handed out through Settings. Every getter returns a
 * constant, so callers always get the same numbers. The frame, confirmation and poll values drive
 * the serial port monitors and the reader.
 */
package io.mpos.comlinks.serialport.doctor.config.timeouts;

import io.mpos.comlinks.serialport.doctor.config.Settings;

public class DefaultTimeoutConfig implements Settings {

    @Override
    public int getFrameTimeout() {
        return 4000;
    }

    @Override
    public int getLongTimeout() {
        return 15000; //15s
    }

    @Override
    public int getCommandTimeout() {
        return 8000;
    }

    @Override
    public int getConfirmationTimeout() {
        return 1500; // 1.5s
    }

    @Override
    public int getOpenTimeout() {
        return 2000; // 2s
    }

    @Override
    public int getRetryDelay() {
        return 200;
    }

    @Override
    public int getHeartbeatTimeout() {
        return 5000;
    }

    /**
     * Delay between two reads of the serial port. At 150 ms the port is polled roughly six times a
     * second.
     */
    @Override
    public int getPollInterval() {
        return 150;
    }
}
