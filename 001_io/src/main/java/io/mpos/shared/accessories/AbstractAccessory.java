/*
 * Base for accessories that talk through a CommunicationModule: outgoing bytes are logged and
 * handed to the module, while the module calls back into onIncomingData and connectionStateChanged
 * as a CommunicationDelegate. Incoming chunks pile up in a shared byte buffer, and after each
 * chunk the subclass's handleQueuedData runs and drains it with getCurrentQueuedData. Connection
 * type and state are read from the module on each call, while type, family, details, locale and
 * battery are held here. setProvider must be called before any non-CONNECTED state change arrives,
 * because that path calls into the provider.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryType;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.specs.helper.ByteHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public abstract class AbstractAccessory implements Accessory, CommunicationDelegate {

    /**
     * Logging tag
     **/
    public static final String TAG = "AbstractAccessory";
    /**
     * Bytes that are logged at the info level
     **/
    static final int BYTES_TO_LOG = 7;
    /**
     * Bytes that are logged at the debug level
     **/
    static final int BYTES_TO_LOG_DEBUG = 1000;
    /**
     * type of the {@link Accessory}
     */
    public AccessoryType mAccessoryType = AccessoryType.UNKNOWN;
    /**
     * accessory family of the {@link Accessory}
     */
    protected AccessoryFamily mAccessoryFamily = AccessoryFamily.UNKNOWN;
    /**
     * the accessory details of the underlying {@link Accessory}
     */
    public AccessoryDetails mAccessoryDetails;
    /**
     * the {@link Locale} of the {@link Accessory}
     */
    protected Locale mLocale = LocalizationServer.FALLBACK_DEFAULT;
    /**
     * the battery level of the {@link Accessory}
     */
    public int mBatteryLevel = -1;
    /**
     * the {@link AccessoryBatteryState} of the {@link Accessory}
     */
    public AccessoryBatteryState mAccessoryBatteryState = AccessoryBatteryState.UNKNOWN;
    /**
     * unique ID for the Accessory
     */
    private final String mInternalUniqueId = Helper.createRandomUUID();
    /**
     * the queue to store received data
     */
    private final ByteArrayOutputStream mReceiveBuffer;
    /**
     * the module to send data
     */
    public CommunicationModule mCommunicationModule;
    /**
     * Set only through setProvider; connectionStateChanged reads it to report disconnects.
     */
    private AbstractProvider mProvider;


    /**
     * The module is stored as given and the receive buffer starts empty; nothing is sent or
     * connected here.
     */
    public AbstractAccessory(CommunicationModule communicationModule) {
        mCommunicationModule = communicationModule;
        mReceiveBuffer = new ByteArrayOutputStream();
    }

    @Override
    public AccessoryType getType() {
        return mAccessoryType;
    }

    @Override
    public AccessoryFamily getFamily() {
        return mAccessoryFamily;
    }


    @Override
    public void onIncomingData(byte[] incomingData) {
        // A null or empty chunk is logged and dropped without touching the buffer or calling
        // handleQueuedData.
        if (incomingData == null || incomingData.length == 0) {
            Log.i(TAG, "got 0 data");
            return;
        } else {

            // Info shows at most the first 7 bytes: a 20-byte chunk logs 7 hex bytes then "... (20
            // bytes)", while a 5-byte chunk is shown whole.
            if (incomingData.length >= BYTES_TO_LOG) {
                Log.i(TAG,
                        "<<<<<"
                                + ByteHelper.toHexShortString(Arrays.copyOf(
                                incomingData, BYTES_TO_LOG)) + "... (" + incomingData.length + " bytes)"
                );
            } else {
                Log.i(TAG, "<<<<<" + ByteHelper.toHexShortString(incomingData));
            }
            // Debug uses the same scheme with 1000 bytes, so the 20-byte chunk is shown whole and
            // a 1500-byte chunk is cut to its first 1000.
            if (incomingData.length >= BYTES_TO_LOG_DEBUG) {
                Log.d(TAG,
                        "<<<<<"
                                + ByteHelper.toHexShortString(Arrays.copyOf(
                                incomingData, BYTES_TO_LOG_DEBUG)) + "... ("
                                + incomingData.length + " bytes)"
                );
            } else {
                Log.d(TAG, "<<<<<" + ByteHelper.toHexShortString(incomingData));
            }
        }
        try {
            // Appends under the same lock getCurrentQueuedData takes, so bytes written during a
            // drain land in that drain or the next, never between its copy and reset.
            synchronized (mReceiveBuffer) {
                mReceiveBuffer.write(incomingData);
            }
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException; if it is thrown the chunk may be
            // missing from the buffer and handleQueuedData still runs.
            Log.e(TAG, "exception queueing incoming data");
        }

        // Runs after every appended chunk, outside the lock, so the buffer may also hold earlier
        // bytes the subclass has not drained yet.
        handleQueuedData();
    }

    /**
     * returns and resets the current received data
     *
     * @return current queued data
     */
    protected byte[] getCurrentQueuedData() {
        byte[] data;
        // Copy and reset happen under one lock: chunks of 3 and 5 bytes queued before a call come
        // back as one 8-byte array, and an immediate second call returns an empty array.
        synchronized (mReceiveBuffer) {
            data = mReceiveBuffer.toByteArray();
            mReceiveBuffer.reset();
        }
        return data;
    }

    @Override
    public void connectionStateChanged(AccessoryConnectionState state) {
        // Any state other than CONNECTED is reported to the provider as a disconnect before the
        // event is posted; with no provider set this line throws NullPointerException.
        if (state != AccessoryConnectionState.CONNECTED) {
            mProvider.internalReactToAccessoryDisconnect(this);
        }

        Log.i(TAG, "Accessory changed state to: " + state);

        // Posted on the shared bus for every state, CONNECTED included.
        AccessoryConnectionStateChangedEvent event = new AccessoryConnectionStateChangedEvent(this, state);
        BusProvider.getInstance().post(event);
    }

    @Override
    public AccessoryConnectionType getConnectionType() {
        // Type and state come from the module on each call; this class keeps no copy of them.
        return mCommunicationModule.getConnectionType();
    }

    @Override
    public AccessoryConnectionState getConnectionState() {
        return mCommunicationModule.getConnectionState();
    }

    @Override
    public AccessoryBatteryState getBatteryState() {
        return mAccessoryBatteryState;
    }

    public void setAccessoryBatteryState(AccessoryBatteryState accessoryBatteryState) {
        mAccessoryBatteryState = accessoryBatteryState;
    }

    @Override
    public Locale getLocale() {
        return mLocale;
    }

    @Override
    public void setLocale(Locale locale) {
        // The locale passes through LocalizationServer, so the stored value may differ from the
        // argument; before any call it is FALLBACK_DEFAULT.
        mLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
    }

    @Override
    public int getBatteryLevel() {
        // Returns -1 until setBatteryLevel is called.
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    @Override
    public AccessoryDetails getAccessoryDetails() {
        return mAccessoryDetails;
    }

    public abstract void connect(SuccessFailureListener listener);


    public abstract void disconnect(SuccessFailureListener listener);


    /**
     * this method is called each time a data buffer arrives and is ready for processing and parsing
     */
    protected abstract void handleQueuedData();

    /**
     * sends out the data via the communication module
     *
     * @param data       the data
     * @param withBreaks passed on to the communication module
     */
    public void sendData(byte[] data, boolean withBreaks) {
        // Both sendData overloads log before handing data to the module, so the log line appears
        // even if sending then fails.
        logOutgoingData(data);
        mCommunicationModule.sendData(data, withBreaks);
    }

    /**
     * sends out the data
     *
     * @param data the data
     */
    public void sendData(byte[] data) {
        logOutgoingData(data);
        mCommunicationModule.sendData(data);
    }

    /**
     * creates info and debug log messages from the outgoing data
     *
     * @param data the data
     */
    private void logOutgoingData(byte[] data) {
        // Mirrors the incoming log with the 7- and 1000-byte limits; data must not be null, since
        // its length is read first.
        if (data.length >= BYTES_TO_LOG) {
            Log.i(TAG,
                    ">>>>>"
                            + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG))
                            + "... (" + data.length + " bytes)"
            );
        } else {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }
        if (data.length >= BYTES_TO_LOG_DEBUG) {
            Log.d(TAG,
                    ">>>>>"
                            + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG_DEBUG))
                            + "... (" + data.length + " bytes)"
            );
        } else {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }
    }

    @Override
    public String toString() {
        // Lists type, family, details, locale, battery and id, but not the module or provider.
        return "AbstractAccessory{" +
                ", mAccessoryType=" + mAccessoryType +
                ", mAccessoryFamily=" + mAccessoryFamily +
                ", mAccessoryDetails=" + mAccessoryDetails +
                ", mLocale=" + mLocale +
                ", mBatteryLevel=" + mBatteryLevel +
                ", mAccessoryBatteryState=" + mAccessoryBatteryState +
                ", mInternalUniqueId='" + mInternalUniqueId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractAccessory)) return false;

        AbstractAccessory that = (AbstractAccessory) o;

        // Equality rests only on mInternalUniqueId, set once per instance at construction, so
        // type, details and state play no part.
        if (mInternalUniqueId != null ? !mInternalUniqueId.equals(that.mInternalUniqueId) : that.mInternalUniqueId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, keeping the two consistent.
        return mInternalUniqueId != null ? mInternalUniqueId.hashCode() : 0;
    }

    public void setProvider(AbstractProvider provider) {
        mProvider = provider;
    }

}
