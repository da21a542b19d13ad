/*
 * Serial port access built on jssc. The port is opened at 115200 baud, 8 data bits, 1 stop bit and
 * no parity. A single-thread scheduler polls the port for input and hands each read to every
 * listener on that thread. A separate single-thread executor performs sends in 1024-byte chunks,
 * so queued sends are written in call order. The listener list iterates over a snapshot, so
 * listeners may be added or removed during a notification. The port and writer fields are shared
 * by all methods and are replaced by connect and cleared by disconnect.
 */
package io.mpos.comlinks.serialport.io;

import io.mpos.comlinks.serialport.doctor.config.Settings;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class JsscSerialPortIo implements SerialPortIo {

    private List listeners;
    private SerialPort port;
    private JsscChunkWriter writer;
    private ScheduledExecutorService scheduler;
    private ExecutorService executor;
    private ScheduledFuture readFuture;
    private Settings settings;

    public JsscSerialPortIo(Settings settings) {
        this.listeners = new CopyOnWriteArrayList();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.executor = Executors.newSingleThreadExecutor();
        this.settings = settings;
    }

    @Override
    public List listPorts() {
        String[] portNames = SerialPortList.getPortNames();
        Log.i("JsscSerialPortIo", "available ports: " + Arrays.toString(portNames));
        return Arrays.asList(portNames);
    }

    @Override
    public void addListener(SerialPortListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(SerialPortListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void connect(String name) {
        Log.i("JsscSerialPortIo", "connect(" + name + ")");

        try {
            this.port = new SerialPort(name);
            this.port.openPort();
            // setParams takes baud rate, data bits, stop bits and parity; here 0 means no parity.
            this.port.setParams(115200, 8, 1, 0);
            this.writer = new JsscChunkWriter(this.port, 1024);
            startReading();
        } catch (SerialPortException e) {
            // This closes the port only when opening succeeded but a later step failed, so no
            // handle is left open. A failure while closing is dropped, so the original error is
            // the one thrown.
            if (this.port != null && this.port.isOpened()) {
                try {
                    this.port.closePort();
                } catch (SerialPortException ignored) {
                }
            }
            throw new MposRuntimeException(new DefaultMposError(e));
        }
    }

    @Override
    public void disconnect() {
        try {
            // Unlike close, disconnect clears the port and writer. After it, reconnect, close and
            // send cannot use the old port, and connect must run again.
            if (this.port.isOpened()) {
                stopReading();
                this.port.closePort();
                this.port = null;
                this.writer = null;
            }
        } catch (SerialPortException e) {
            throw new MposRuntimeException(new DefaultMposError(e));
        }
    }

    @Override
    public boolean isConnected() {
        return port != null && port.isOpened();
    }

    /**
     * Reopens the same port object that close left in place and restarts polling. If the port is
     * already open, nothing happens.
     */
    @Override
    public void reconnect() {
        try {
            if (!this.port.isOpened()) {
                this.port.openPort();
                this.port.setParams(115200, 8, 1, 0);
                startReading();
            }
        } catch (SerialPortException e) {
            throw new MposRuntimeException(new DefaultMposError(e));
        }
    }

    public String getPortName() {
        if (port != null) {
            return port.getPortName();
        }

        return null;
    }

    @Override
    public void close() {
        try {
            // Keeps the port object, so reconnect can reopen it later.
            if (this.port.isOpened()) {
                stopReading();
                this.port.closePort();
            }
        } catch (SerialPortException e) {
            throw new MposRuntimeException(new DefaultMposError(e));
        }
    }

    @Override
    public void send(final byte[] data) {
        if (!this.port.isOpened()) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Serial port is not opened"));
        }

        // The writer is captured now, so a queued send keeps writing through the writer that
        // existed at call time even if disconnect clears the field. The method returns before any
        // byte is written, and write failures are only logged.
        final JsscChunkWriter chunkWriter = this.writer;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                chunkWriter.setData(data);

                while (!chunkWriter.isDone()) {
                    try {
                        chunkWriter.writeNextChunk();
                    } catch (SerialPortException e) {
                        Log.e("JsscSerialPortIo", "Error sending data via serial port", new DefaultMposError(e));
                        return;
                    }

                    try {
                        // A 10 ms pause follows every chunk. An interrupt of the executor thread
                        // abandons the remaining chunks.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }

            }
        });
    }

    private void startReading() {
        // The first read comes one poll interval after start, and each later read one interval
        // after the previous read finished. A slow listener therefore delays the next poll. An
        // uncaught runtime exception from a listener would end the polling.
        readFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = port.readBytes();
                    if (bytes != null) {
                        notifyData(bytes);
                    }
                } catch (SerialPortException e) {
                    notifyError(new DefaultMposError(e));
                }
            }
        }, settings.getPollInterval(), settings.getPollInterval(), TimeUnit.MILLISECONDS);
    }

    private void stopReading() {
        readFuture.cancel(false);
    }

    private void notifyData(byte[] data) {
        for (Object listener1 : listeners) {
            SerialPortListener listener = (SerialPortListener) listener1;
            listener.onData(data);
        }
    }

    private void notifyError(MposError error) {
        for (Object listener1 : listeners) {
            SerialPortListener listener = (SerialPortListener) listener1;
            listener.onError(error);
        }
    }

    /**
     * Probes the port through a second, fresh handle. If that handle opens, the original
     * connection is gone and the result is false. A "Port not found" error also gives false. Any
     * other open error is taken to mean the port is still held, and the result is true. With no
     * port connected, the result is false.
     */
    @Override
    public boolean isDisconnected() {
        String portName = getPortName();
        if (portName == null) {
            return false;
        }

        try {
            // The probe is a separate SerialPort from the open one, so opening and closing it does
            // not touch the active handle.
            SerialPort probe = createPort(portName);
            probe.openPort();
            probe.closePort();
            Log.i("JsscSerialPortIo", getPortName() + " is no longer connected, previous disconnect happened");
            return false;
        } catch (SerialPortException e) {
            Log.i("JsscSerialPortIo", portName + " has status '" + e.getExceptionType() + "'");
            if ("Port not found".equals(e.getExceptionType())) {
                Log.i("JsscSerialPortIo", "Port no longer visible on the system");
                return false;
            }

            return true;
        }
    }

    public SerialPort createPort(String portName) {
        return new SerialPort(portName);
    }
}
