/*
 * Returns the same constants as the default settings except for the poll interval, which is ten
 * times shorter so incoming bytes are picked up sooner.
 */
package io.mpos.comlinks.serialport.doctor.config.timeouts;

import io.mpos.comlinks.serialport.doctor.config.Settings;

public class FastTimeoutConfig implements Settings {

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
     * At 15 ms the reader polls roughly 66 times a second instead of about 6 at 150 ms.
     */
    @Override
    public int getPollInterval() {
        return 15;
    }
}
