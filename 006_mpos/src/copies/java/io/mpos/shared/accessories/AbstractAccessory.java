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

/**
 * Abstract base class for all accessories. Provides
 * functionality that is common for all accessories.
 *
 */
public abstract class AbstractAccessory implements Accessory, CommunicationDelegate {

    public static final String TAG = "AbstractAccessory";
    /**
     * The info log shows at most 7 bytes and the debug log at most 1000. Longer payloads are cut
     * and the total length is appended.
     */
    final static int BYTES_TO_LOG = 7;
    final static int BYTES_TO_LOG_DEBUG = 1000;

    protected CommunicationModule mCommunicationModule;

    protected AccessoryType mAccessoryType = AccessoryType.UNKNOWN;
    protected AccessoryFamily mAccessoryFamily = AccessoryFamily.UNKNOWN;
    protected AccessoryDetails mAccessoryDetails;
    protected Locale mLocale = LocalizationServer.FALLBACK_DEFAULT;
    /**
     * -1 means no battery level has been set yet.
     */
    protected int mBatteryLevel = -1;
    protected AccessoryBatteryState mAccessoryBatteryState = AccessoryBatteryState.UNKNOWN;
    /**
     * Fixed per instance at construction. equals and hashCode use only this id, never type,
     * details or connection state.
     */
    private final String mInternalUniqueId = Helper.createRandomUUID();
    /**
     * Guarded by synchronizing on the buffer itself. Incoming chunks are appended here and drained
     * by getCurrentQueuedData.
     */
    private final ByteArrayOutputStream mReceiveBuffer;
    private AbstractProvider mProvider;

    public AbstractAccessory(CommunicationModule communicationModule) {
        mCommunicationModule = communicationModule;
        mReceiveBuffer = new ByteArrayOutputStream();
    }

    /**
     * Constructor taking an extra locale parameter.
     *
     * @param communicationModule
     * @param initialLocale
     */
    public AbstractAccessory(CommunicationModule communicationModule, Locale initialLocale) {
        // setLocale runs after delegation, so the given locale passes through the
        // LocalizationServer check instead of leaving FALLBACK_DEFAULT.
        this(communicationModule);
        setLocale(initialLocale);
    }

    /**
     * Returns the accessory's type.
     *
     * @return accessory's type.
     */
    public AccessoryType getType() {
        return mAccessoryType;
    }

    /**
     * Returns the accessory's family.
     *
     * @return accessory's family.
     */
    public AccessoryFamily getFamily() {
        return mAccessoryFamily;
    }

    public void onIncomingData(byte[] data) {
        // Null or empty input returns here, without logging bytes and without calling
        // handleQueuedData.
        if(data == null || data.length == 0) {
            Log.i(TAG, "got 0 data");
            return;
        }

        // Example: a 1500-byte chunk is debug-logged as its first 1000 bytes followed by "...
        // (1500 bytes)".
        if (data.length >= BYTES_TO_LOG_DEBUG) {
            Log.d(TAG, "<<<<<" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG_DEBUG)) + "... (" + data.length + " bytes)");
        } else {
            Log.d(TAG, "<<<<<" + ByteHelper.toHexShortString(data));
        }
        if (data.length >= BYTES_TO_LOG) {
            Log.i(TAG, "<<<<<" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG)) + "... (" + data.length + " bytes)");
        } else {
            Log.i(TAG, "<<<<<" + ByteHelper.toHexShortString(data));
        }

        // If the write throws, this chunk is lost, but handleQueuedData still runs on what was
        // queued before.
        try {
            synchronized (mReceiveBuffer) {
                mReceiveBuffer.write(data);
            }
        } catch (IOException e) {
            Log.e(TAG, "exception queueing incoming data");
        }

        // Runs outside the lock. Bytes the subclass does not drain stay buffered and get joined
        // with the next chunk.
        handleQueuedData();
    }

    /**
     * Reads all currently queued data from the internal queue for data to be processed.
     *
     * @return currently queued data.
     */
    protected byte[] getCurrentQueuedData() {
        // Copy and reset happen under one lock, so concurrently written bytes land in either this
        // result or the next one, never both.
        synchronized (mReceiveBuffer) {
            byte[] data = mReceiveBuffer.toByteArray();
            mReceiveBuffer.reset();
            return data;
        }
    }

    /**
     * Called after each non-empty incoming chunk has been queued.
     */
    protected abstract void handleQueuedData();

    @Override
    public void connectionStateChanged(AccessoryConnectionState state) {
        // setProvider must have run before any non-CONNECTED state arrives, since mProvider is
        // used without a null check. The provider is told before the event is posted.
        if (state != AccessoryConnectionState.CONNECTED) {
            mProvider.internalReactToAccessoryDisconnect(this);
        }

        Log.i(TAG, "Accessory changed state to: " + state);

        // An event is posted on every state change, including CONNECTED.
        AccessoryConnectionStateChangedEvent event = new AccessoryConnectionStateChangedEvent(this, state);
        BusProvider.getInstance().post(event);

    }

    @Override
    public AccessoryConnectionType getConnectionType() {
        return mCommunicationModule.getConnectionType();
    }

    @Override
    public AccessoryConnectionState getConnectionState() {
        return mCommunicationModule.getConnectionState();
    }

    /**
     * Returns the device's last known battery state.
     *
     * @return device's last known battery state.
     */
    public AccessoryBatteryState getBatteryState() {
        return mAccessoryBatteryState;
    }

    /**
     * Sets the current battery state.  Only for internal use.
     * @param batteryState - current battery state.
     */
    public void setAccessoryBatteryState(AccessoryBatteryState batteryState) {
        mAccessoryBatteryState = batteryState;
    }

    /**
     * Returns the language used by the device.
     *
     * @return language used by the device.
     */
    public Locale getLocale() {
        return mLocale;
    }

    /**
     * Sets the device's language/locale.
     *
     * @param locale locale to be set.
     */
    public void setLocale(Locale locale) {
        // The stored locale is whatever the LocalizationServer check returns, which can differ
        // from the argument.
        mLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
    }

    /**
     * Returns the device's last known battery level.
     *
     * @return device's last known battery level.
     */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Sets the current battery level.
     *
     * @param batteryLevel The battery level to set.
     */
    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    /**
     * Returns the accessory's details.
     *
     * @return accessory's details.
     */
    public AccessoryDetails getAccessoryDetails() {
        return mAccessoryDetails;
    }

    /**
     * Checks if <code>otherObject</code> is equal to <code>this</code>, provided
     * it is an accessory with the same internal unique id.
     *
     * @param otherObject object to check if equal to <code>this</code>.
     * @return true if both accessories have the same internal unique id, false otherwise.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        if (!(otherObject instanceof AbstractAccessory)) {
            return false;
        }

        AbstractAccessory otherAccessory = (AbstractAccessory) otherObject;

        if (mInternalUniqueId != null ? !mInternalUniqueId.equals(otherAccessory.mInternalUniqueId)
                : otherAccessory.mInternalUniqueId != null) {
            return false;
        }

        return true;
    }

    /**
     * Returns the hash code for this object.
     *
     * @return hash code for this object.
     */
    @Override
    public int hashCode()
    {
        // Matches equals, which compares only the internal id.
        return (mInternalUniqueId != null ? mInternalUniqueId.hashCode()
                : 0);
    }

    @Override
    public String toString() {
        return "AbstractAccessory{" +
                ", mAccessoryType=" + mAccessoryType +
                ", mAccessoryFamily=" + mAccessoryFamily +
                ", mAccessoryDetails=" + getAccessoryDetails() +
                ", mLocale=" + mLocale +
                ", mBatteryLevel=" + mBatteryLevel +
                ", mAccessoryBatteryState=" + mAccessoryBatteryState +
                ", mInternalUniqueId='" + mInternalUniqueId + '\'' +
                '}';
    }

    public void setProvider(AbstractProvider provider) {
        mProvider = provider;
    }

    public AbstractProvider getProvider() {
        return mProvider;
    }

    public abstract void connect(SuccessFailureListener listener);

    public abstract void disconnect(SuccessFailureListener listener);

    /**
     * Both overloads log before sending, so data must not be null; logOutgoingData reads its
     * length.
     */
    public void sendData(byte[] data, boolean unwrap) {
        logOutgoingData(data);
        mCommunicationModule.sendData(data, unwrap);
    }

    public void sendData(byte[] data) {
        logOutgoingData(data);
        mCommunicationModule.sendData(data);
    }

    private void logOutgoingData(byte[] data) {
        if (data.length >= BYTES_TO_LOG_DEBUG) {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG_DEBUG)) + "... (" + data.length + " bytes)");
        } else {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }

        if (data.length >= BYTES_TO_LOG) {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG)) + "... (" + data.length + " bytes)");
        } else {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }
    }
}
