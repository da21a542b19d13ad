package io.mpos.comlinks.serialport.io;

import java.util.List;

/**
 * connect must run before send, reconnect, close or disconnect, because all of them use the port
 * it opened.
 */
public interface SerialPortIo {
    /**
     * List the names of all available serial ports.
     */
    List listPorts();


    /**
     * add a new listener for receiving any incoming data
     */
    void addListener(SerialPortListener listener);

    /**
     * remove a listener
     */
    void removeListener(SerialPortListener listener);

    /**
     * connect to a serial port, meaning we open it and set the correct parameters for our communication
     */
    void connect(String name);

    /**
     * disconnect from a serial port
     */
    void disconnect();

    /**
     * close a serial port
     */
    void close();

    /**
     * In JsscSerialPortIo, this reopens a port left closed by close and does nothing if the port
     * is already open.
     */
    void reconnect();

    /**
     * send some data to the serial port
     */
    void send(byte[] data);

    /**
     * is this serial port library still connected to the serial port (which must still be open of course)?
     */
    boolean isConnected();

    /**
     * returns false when no port was connected, when the port can be opened by a new handle (the previous
     * connection is gone) or when the port is no longer found; returns true otherwise
     */
    boolean isDisconnected();
}
