/*
 * Opens the first configured port that connects, then leaves the connection protocol to state
 * objects held in the shared Context. The session is put in DisconnectedState on connect and on
 * disconnect, in ConfirmationState once a port opens, and in ConnectedState after
 * accessorySetupCompleted. Sending is delegated to whichever state is current. Events go to the
 * callback held by the Context rather than to a listener of this class. The cancelled flag lets a
 * disconnect issued while transport.connect is still running close that port instead of advancing
 * the states.
 */
package io.mpos.comlinks.serialport.doctor;

import io.mpos.comlinks.serialport.SerialPortListener;
import io.mpos.comlinks.serialport.SerialPortNameFilter;
import io.mpos.comlinks.serialport.context.Context;
import io.mpos.comlinks.serialport.state.impl.ConfirmationState;
import io.mpos.comlinks.serialport.state.impl.ConnectedState;
import io.mpos.comlinks.serialport.state.impl.DisconnectedState;
import io.mpos.comlinks.serialport.io.SerialPortIo;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.util.List;

public class UsbSerialPortDoctor implements SerialPortDoctor {

    protected String logTag = "UsbSerialPortDoctor";
    private SerialPortNameFilter nameFilter;
    private SerialPortIo transport;
    private Context session;
    private boolean cancelled = false;

    public UsbSerialPortDoctor(SerialPortNameFilter serialPortNameFilter,
                               SerialPortIo transport,
                               Context session) {
        this.nameFilter = serialPortNameFilter;
        this.transport = transport;
        this.session = session;
    }

    @Override
    public void connect() {
        Log.i(logTag, "The doctor is in");
        // Resetting cancelled and the state first means an earlier disconnect does not abort this
        // attempt.
        cancelled = false;
        session.setState(new DisconnectedState());
        List paths = transport.listPorts();
        List filteredPaths = nameFilter.filterPorts(paths);
        SerialPortListener callback = session.getCallback();
        // An empty filtered list reports ACCESSORY_NOT_FOUND and leaves the session in
        // DisconnectedState.
        if (filteredPaths.isEmpty()) {
            callback.onError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "No serial device was found"));
            return;
        }

        openFirstReachablePort(filteredPaths);
    }

    @Override
    public void sendData(byte[] data, boolean isHostMessageWithNoTimeout) {
        // Behaviour depends entirely on the session's current state object.
        session.getState().send(data, isHostMessageWithNoTimeout);
    }

    @Override
    public void disconnect() {
        Log.d(logTag, "external disconnect triggered");
        // Set before the state change so that an open still in progress sees it in onPortOpened
        // and closes its port.
        cancelled = true;
        SerialPortListener callback = session.getCallback();
        try {
            session.setState(new DisconnectedState());
            callback.onDisconnected();
        } catch (MposRuntimeException e) {
            callback.onError(e.getError());
        }
    }

    /**
     * If every name fails, the error from the last attempt is reported. On success nothing is
     * reported from here, because onPortOpened hands control to the states.
     */
    private void openFirstReachablePort(List serialPortNames) {
        MposError anyFailure = null;

        for (String serialPortName : (List<String>) serialPortNames) {
            try {
                transport.connect(serialPortName);
                onPortOpened(serialPortName);
                return;
            } catch (MposRuntimeException e) {
                anyFailure = e.getError();
            }
        }

        SerialPortListener callback = session.getCallback();
        callback.onError(anyFailure);
    }

    private void onPortOpened(String serialPortName) {
        Log.i(logTag, "Opened port " + serialPortName);
        // Reached only after transport.connect succeeded; a cancellation at this point closes the
        // port and reports nothing further.
        if (cancelled) {
            try {
                transport.disconnect();
            } catch (MposRuntimeException e) {
            }
            Log.i(logTag, "Closed port because connection was cancelled");
            return;
        }
        session.getCallback().onPortOpened(serialPortName);
        // Unlike the plain doctor, no onConnected is sent here; the session is left in
        // ConfirmationState.
        session.setState(new ConfirmationState());
    }

    @Override
    public void accessorySetupCompleted() {
        session.setState(new ConnectedState());
    }

}
