/*
 * Adapts a serial-port link to the generic CommunicationModule contract. The constructor picks a
 * doctor by accessory family, and the module forwards connect, disconnect, send and setup-complete
 * calls to it. The doctor reports back through the single SerialPortListener held in listener,
 * which updates the inherited connection state, records the opened port name and completes the
 * pending SuccessFailureListener. That pending listener is shared by connect and disconnect, so
 * whichever of them ran last receives the next success or failure, and only once. Incoming bytes
 * are passed to the communication delegate inside a bolts Task.call.
 */
package io.mpos.comlinks.serialport;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.serialport.doctor.DefaultSerialPortDoctor;
import io.mpos.comlinks.serialport.doctor.SerialPortDoctor;
import io.mpos.comlinks.serialport.doctor.UsbSerialPortDoctor;
import io.mpos.comlinks.serialport.context.Context;
import io.mpos.comlinks.serialport.context.impl.DefaultContext;
import io.mpos.comlinks.serialport.doctor.frames.impl.MiuraFrameSource;
import io.mpos.comlinks.serialport.doctor.frames.impl.VerifoneFrameSource;
import io.mpos.comlinks.serialport.doctor.config.timeouts.DefaultTimeoutConfig;
import io.mpos.comlinks.serialport.doctor.config.timeouts.FastTimeoutConfig;
import io.mpos.comlinks.serialport.io.JsscSerialPortIo;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;

import java.util.concurrent.Callable;

public class SerialPortCommunicationModule extends CommunicationModule {

    private SerialPortDoctor doctor;
    private Context session;
    private SuccessFailureListener connectListener;
    private String portName;

    public SerialPortCommunicationModule(AccessoryParameters accessoryParameters) {
        super(accessoryParameters);

        // Instance field initializers, including listener below, run after super() returns and
        // before this line, so the doctor receives a non-null listener. createDoctor may also set
        // session as a side effect, and it throws for families it does not handle.
        doctor = createDoctor(accessoryParameters, listener);
        // Starting in DISCONNECTED lets the guard in connect pass on the first call.
        setConnectionState(AccessoryConnectionState.DISCONNECTED);
    }

    /**
     * This is the single callback sink for both doctor kinds: DefaultSerialPortDoctor calls it
     * directly, and the UsbSerialPortDoctor path reaches it through the DefaultContext built in
     * createDoctor.
     */
    private SerialPortListener listener = new SerialPortListener() {
        @Override
        public void onPortOpened(String portName) {
            SerialPortCommunicationModule.this.portName = portName;
        }

        @Override
        public void onConnected() {
            // Repeated onConnected reports do nothing, so the state is not set again and the
            // pending listener is not notified a second time.
            if (mConnectionState == AccessoryConnectionState.CONNECTED) {
                return;
            }

            setConnectionState(AccessoryConnectionState.CONNECTED);
            notifyConnectSuccess();
        }

        @Override
        public void onConnectedUnavailable() {
            if (mConnectionState == AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
                return;
            }

            setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
        }

        @Override
        public void onDisconnected() {
            setConnectionState(AccessoryConnectionState.DISCONNECTED);
            // Completes the listener stored by disconnect, or a connect listener still pending, as
            // a success. portName is cleared only afterwards, so onSuccess still receives the port
            // name.
            notifyConnectSuccess();
            SerialPortCommunicationModule.this.portName = null;
        }

        @Override
        public void onDataReceived(final byte[] data) {
            // Exceptions thrown by the delegate are caught and rethrown on the main thread through
            // ConcurrentHelper instead of staying inside the Task.
            Task.call(new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        if (mDelegate != null) {
                            mDelegate.onIncomingData(data);
                        }
                    } catch (Exception e) {
                        ConcurrentHelper.throwUncaughtExceptionOnMainThread(e);
                    }

                    return null;
                }
            });
        }

        @Override
        public void onError(MposError error) {
            // Errors reach only the pending listener, and the connection state is left unchanged
            // here.
            notifyConnectFailure(error);
        }
    };

    @Override
    public void sendData(byte[] data) {
        sendData(data, false);
    }

    @Override
    public void sendData(byte[] data, boolean isHostMessageWithNoTimeout) {
        // Only CONNECTED may send; both CONNECTED_BUT_UNAVAILABLE and DISCONNECTED throw.
        if (getConnectionState() != AccessoryConnectionState.CONNECTED) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_NOT_CONNECTED, "Cannot send data to not connected accessory.");
        }

        doctor.sendData(data, isHostMessageWithNoTimeout);
    }

    @Override
    public void connect(CommunicationDelegate communicationDelegate, SuccessFailureListener connectListener) {
        // Any state other than DISCONNECTED is rejected, including CONNECTED_BUT_UNAVAILABLE.
        if (getConnectionState() != AccessoryConnectionState.DISCONNECTED) {
            throw new MposRuntimeException(ErrorType.ACCESSORY_ALREADY_CONNECTED, "Cannot connect to already connected accessory.");
        }

        setCommunicationDelegate(communicationDelegate);

        // This must be stored before doctor.connect(), because DefaultSerialPortDoctor reports
        // onConnected or onError synchronously from within connect, and those callbacks read this
        // field.
        this.connectListener = connectListener;

        doctor.connect();
    }

    @Override
    public void disconnect(SuccessFailureListener completionBlock) {
        // Reuses the connect listener slot: onDisconnected reports success to it and onError
        // reports failure. A connect listener that is still pending is replaced without being
        // called.
        this.connectListener = completionBlock;

        doctor.disconnect();
    }
    
    /**
     * The listener is cleared after the call, so later state changes do not notify it again.
     */
    private void notifyConnectSuccess() {
        if (connectListener != null) {
            connectListener.onSuccess(portName);
            connectListener = null;
        }
    }

    
    private void notifyConnectFailure(MposError error) {
        if (connectListener != null) {
            connectListener.onFailure(error);
            connectListener = null;
        }
    }

    /**
     * Chooses transport timeouts, frame source and doctor class from the accessory family. The
     * families that get a UsbSerialPortDoctor also store their DefaultContext in session. Any
     * family not listed throws.
     */
    private SerialPortDoctor createDoctor(AccessoryParameters mAccessoryParameters, SerialPortListener listener) {
        SerialPortNameFilter nameFilter = new SerialPortNameFilter(mAccessoryParameters);

        final AccessoryFamily accessoryFamily = mAccessoryParameters.getAccessoryFamily();
        switch (accessoryFamily) {
            case BBPOS_CHIPPER:
            case BBPOS_WISEPAD:
            case SEWOO:
            case VERIFONE_E105:
            case MOCK:
            case UNKNOWN:
                // These families use the plain doctor, which reports CONNECTED as soon as a port
                // opens.
                JsscSerialPortIo transport = new JsscSerialPortIo(new DefaultTimeoutConfig());
                return new DefaultSerialPortDoctor(nameFilter, transport, listener);
            case MIURA_MPI:
                transport = new JsscSerialPortIo(new DefaultTimeoutConfig());
                // The same transport instance goes to both the context and the doctor, so both act
                // on one port.
                session = new DefaultContext(transport,
                        listener,
                        new MiuraFrameSource(),
                        new DefaultTimeoutConfig());
                return new UsbSerialPortDoctor(nameFilter, transport, session);
            case VERIFONE_VIPA:
                // This family uses FastTimeoutConfig for both the transport and the context
                // instead of DefaultTimeoutConfig.
                transport = new JsscSerialPortIo(new FastTimeoutConfig());
                session = new DefaultContext(transport,
                        listener,
                        new VerifoneFrameSource(),
                        new FastTimeoutConfig());
                return new UsbSerialPortDoctor(nameFilter, transport, session);
            default:
                throw new MposRuntimeException(ErrorType.ACCESSORY_NOT_CONNECTED, "Cannot create doctor with type " + accessoryFamily);
        }
    }

    @Override
    public void accessorySetupCompleted() {
        // Of the two doctors created above, only UsbSerialPortDoctor acts on this, moving its
        // session to ConnectedState; DefaultSerialPortDoctor ignores it.
        doctor.accessorySetupCompleted();
    }
}
