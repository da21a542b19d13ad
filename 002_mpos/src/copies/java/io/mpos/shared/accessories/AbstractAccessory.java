/*
 * Base class for accessories that sit between a CommunicationModule and a concrete subclass.
 * Outgoing bytes go through sendData, which logs them and hands them to the module. Incoming bytes
 * arrive in onIncomingData, are logged and appended to a shared receive buffer, and then the
 * subclass's handleQueuedData is called; it takes the bytes with getCurrentQueuedData. A
 * connection state change tells the provider given through setProvider about any state other than
 * CONNECTED, and then posts an event on the bus. Equality and hashing rest only on a random id
 * created per instance.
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

    public static final String TAG = "AbstractAccessory";

    /**
     * Info-level logs show at most this many leading bytes. For example, a 20-byte message logs
     * its first 7 bytes followed by "... (20 bytes)". Because the test is >=, a message of exactly
     * 7 bytes also gets the suffix.
     */
    static final int BYTES_TO_LOG = 7;
    /**
     * Debug-level logs use the same scheme with a 1000-byte cap, so shorter messages appear there
     * in full.
     */
    static final int BYTES_TO_LOG_DEBUG = 1000;

    protected AccessoryType mAccessoryType = AccessoryType.UNKNOWN;
    protected AccessoryFamily mAccessoryFamily = AccessoryFamily.UNKNOWN;
    protected AccessoryDetails mAccessoryDetails;
    protected Locale mLocale = LocalizationServer.FALLBACK_DEFAULT;
    /**
     * Holds -1 until setBatteryLevel stores a value.
     */
    protected int mBatteryLevel = -1;
    protected AccessoryBatteryState mAccessoryBatteryState = AccessoryBatteryState.UNKNOWN;
	protected CommunicationModule mCommunicationModule;
    /**
     * Final and set once at construction, so the value that equals and hashCode depend on never
     * changes for an instance.
     */
    private final String mInternalUniqueId = Helper.createRandomUUID();
    /**
     * The writer (onIncomingData) and the reader (getCurrentQueuedData) both use this buffer only
     * while synchronized on it.
     */
    private final ByteArrayOutputStream mReceiveBuffer;
    /**
     * Null until setProvider is called, and connectionStateChanged dereferences it for every
     * non-CONNECTED state, so it must be set before such a change arrives.
     */
    private AbstractProvider mProvider;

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

    public abstract void connect(SuccessFailureListener successFailureListener);

    public abstract void disconnect(SuccessFailureListener successFailureListener);

    /**
     * Called after every non-empty incoming chunk has been appended to the receive buffer, on the
     * thread that delivered the chunk.
     */
    protected abstract void handleQueuedData();

    /**
     * Reads dataToSend.length before anything else, so the argument must be non-null; the bytes
     * reach the module only after both log lines.
     */
    public void sendData(byte[] dataToSend) {
        if (dataToSend.length >= BYTES_TO_LOG) {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(dataToSend, BYTES_TO_LOG)) + "... (" + dataToSend.length + " bytes)");
        } else {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(dataToSend));
        }
        if (dataToSend.length >= BYTES_TO_LOG_DEBUG) {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(dataToSend, BYTES_TO_LOG_DEBUG)) + "... (" + dataToSend.length + " bytes)");
        } else {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(dataToSend));
        }
        mCommunicationModule.sendData(dataToSend);
    }

    @Override
    public void onIncomingData(final byte[] data) {
        // Null or empty chunks are only logged; nothing is buffered and handleQueuedData is not
        // called.
        if (data==null || data.length==0) {
            Log.i(TAG, "got 0 data");
        } else {
            if (data.length >= BYTES_TO_LOG) {
                Log.i(TAG, "<<<<<" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG)) + "... (" + data.length + " bytes)");
            } else {
                Log.i(TAG, "<<<<<" + ByteHelper.toHexShortString(data));
            }
            if (data.length >= BYTES_TO_LOG_DEBUG) {
                Log.d(TAG, "<<<<<" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG_DEBUG)) + "... (" + data.length + " bytes)");
            } else {
                Log.d(TAG, "<<<<<" + ByteHelper.toHexShortString(data));
            }
            // The catch is needed because write(byte[]) is inherited from OutputStream, which
            // declares IOException; if it is ever thrown, handleQueuedData still runs.
            try {
                synchronized (mReceiveBuffer) {
                    mReceiveBuffer.write(data);
                }
            } catch (IOException e) {
                Log.e(TAG, "exception queueing incoming data");
            }
            // Runs outside the lock, so the subclass can call getCurrentQueuedData, which takes
            // the same lock, without blocking on itself.
            handleQueuedData();
        }
    }

    /**
     * The copy and the reset happen under one lock, so a chunk arriving at the same time lands
     * wholly in this snapshot or in the next, never in both or neither. For example, queued chunks
     * of 3 and 4 bytes come back as one 7-byte array and leave the buffer empty; with nothing
     * queued the result is an empty array.
     */
    protected byte[] getCurrentQueuedData() {
        final byte[] currentData;
        synchronized (mReceiveBuffer) {
            currentData = mReceiveBuffer.toByteArray();
            mReceiveBuffer.reset();
        }
        return currentData;
    }

    @Override
    public void connectionStateChanged(AccessoryConnectionState connectionState) {
        // The provider reacts to the disconnect before listeners on the bus see the event.
        if (connectionState!= AccessoryConnectionState.CONNECTED) {
            mProvider.internalReactToAccessoryDisconnect(this);
        }
        Log.t(TAG, "Fire event: " + connectionState);
        // Posted for every state, CONNECTED included.
        BusProvider.getInstance().post(new AccessoryConnectionStateChangedEvent(this, connectionState));
    }

    @Override
    public AccessoryConnectionType getConnectionType() {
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
        // The stored locale comes from LocalizationServer's check and may differ from the
        // argument.
        mLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
    }

    @Override
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    @Override
    public AccessoryDetails getAccessoryDetails() {
        return mAccessoryDetails;
    }

    @Override
    public String toString() {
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

    public void setProvider(AbstractProvider abstractProvider) {
        mProvider = abstractProvider;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractAccessory)) return false;

        AbstractAccessory that = (AbstractAccessory) o;

        // Only the internal id is compared; type, details, locale and battery fields play no part.
        if (mInternalUniqueId != null ? !mInternalUniqueId.equals(that.mInternalUniqueId) : that.mInternalUniqueId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal objects always hash alike.
        return mInternalUniqueId != null ? mInternalUniqueId.hashCode() : 0;
    }
}
