/*
 * Connects to the first configured serial port that opens and reports CONNECTED at once, with no
 * further setup step. Port names come from transport.listPorts, narrowed by the name filter.
 * Events go to the SerialPortListener synchronously from within connect and disconnect. While a
 * port is connected, transportListener relays transport data and errors to that listener.
 */
package io.mpos.comlinks.serialport.doctor;

import io.mpos.comlinks.serialport.SerialPortListener;
import io.mpos.comlinks.serialport.SerialPortNameFilter;
import io.mpos.comlinks.serialport.io.SerialPortIo;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.util.List;

public class DefaultSerialPortDoctor implements SerialPortDoctor {

    private SerialPortIo transport;
    private SerialPortListener listener;
    private SerialPortNameFilter nameFilter;

    public DefaultSerialPortDoctor(SerialPortNameFilter serialPortNameFilter,
                                   SerialPortIo transport,
                                   SerialPortListener listener) {
        this.nameFilter = serialPortNameFilter;
        this.transport = transport;
        this.listener = listener;
    }

    @Override
    public void connect() {
        List serialPortsNames = transport.listPorts();

        List filteredSerialPortNames = nameFilter.filterPorts(serialPortsNames);
        // An empty filtered list yields ACCESSORY_NOT_FOUND, and no open is attempted.
        if (filteredSerialPortNames.isEmpty()) {
            listener.onError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND));
            return;
        }

        openFirstReachablePort(filteredSerialPortNames);
    }

    @Override
    public void sendData(byte[] data, boolean isHostMessageWithNoTimeout) {
        Log.w("DefaultSerialPortDoctor", "Sending data but ignoring timeout if selected (not implemented)");
        // Send failures are reported to the listener rather than thrown to the caller.
        try {
            transport.send(data);
        } catch (MposRuntimeException e) {
            listener.onError(e.getError());
        }
    }

    @Override
    public void accessorySetupCompleted() {
        //NOP
    }


    @Override
    public void disconnect() {
        try {
            // On success the order is: close the port, report disconnected, then detach the relay.
            // If the close throws, onError is reported instead of onDisconnected.
            transport.disconnect();
            listener.onDisconnected();
            transport.removeListener(transportListener);
        } catch (MposRuntimeException e) {
            listener.onError(e.getError());
        }
    }

    /**
     * Tries each name in order and stops at the first one that opens, attaching the relay only
     * after connect succeeds. If every attempt fails, the error from the last attempt is reported.
     * For example, with names [a, b] where a throws and b opens, the listener gets onPortOpened(b)
     * and then onConnected().
     */
    private void openFirstReachablePort(List serialPortNames) {
        MposError anyFailure = null;

        for (String serialPortsName : (List<String>) serialPortNames) {
            try {
                transport.connect(serialPortsName);
                transport.addListener(transportListener);
                listener.onPortOpened(serialPortsName);
                listener.onConnected();
                return;
            } catch (MposRuntimeException e) {
                anyFailure = e.getError();
            }
        }

        listener.onError(anyFailure);
    }


    /**
     * Fully qualified because the transport's listener interface has the same simple name as the
     * SerialPortListener imported above.
     */
    private io.mpos.comlinks.serialport.io.SerialPortListener transportListener = new io.mpos.comlinks.serialport.io.SerialPortListener() {
        @Override
        public void onData(byte[] data) {
            listener.onDataReceived(data);
        }

        @Override
        public void onError(MposError error) {
            listener.onError(error);
        }
    };
}
