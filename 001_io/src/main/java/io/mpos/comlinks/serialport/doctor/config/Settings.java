package io.mpos.comlinks.serialport.doctor.config;

/**
 * Timings of the serial link, in milliseconds. The transport, the monitors and the connection
 * states read them through the context.
 */
public interface Settings {

    int getFrameTimeout();

    int getLongTimeout();

    int getCommandTimeout();

    int getConfirmationTimeout();

    int getOpenTimeout();

    int getRetryDelay();

    int getHeartbeatTimeout();

    int getPollInterval();
}
