package io.mpos.comlinks.serialport.doctor;

public interface SerialPortDoctor {

    /**
     * Connect to the physical MPOS accessory, connection status and other
     * pertinent events will be sent to the configured SerialPortListener.
     */
    void connect();

    /**
     * The flag is passed through, and an implementation may ignore it.
     */
    void sendData(byte[] data, boolean isHostMessageWithNoTimeout);

    /**
     * Disconnect from the serial port and forget about it.
     */
    void disconnect();

    /**
     * Called once accessory setup is done. It may be a no-op.
     */
    void accessorySetupCompleted();
}
