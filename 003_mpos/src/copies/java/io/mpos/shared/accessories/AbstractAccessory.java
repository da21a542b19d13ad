/*
 * Serves as the common base for accessories that talk through a communication module. Incoming
 * byte chunks arrive in onIncomingData, are logged and appended to a shared receive buffer, and
 * are then handed to the subclass's handleQueuedData, which drains the buffer with
 * getCurrentQueuedData. Outgoing bytes pass through sendData, which logs them the same way before
 * giving them to the module. When the module reports any connection state other than CONNECTED,
 * the owning provider is told first, and an event is posted on the bus for every state. Identity
 * rests only on a random id made per instance.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryCategory;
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
     * Info-level logging shows at most this many leading bytes of a chunk: a 10-byte chunk is
     * logged as its first 7 bytes followed by "... (10 bytes)", while a 5-byte chunk is logged
     * whole.
     */
    static final int BYTES_TO_LOG = 7;
    /**
     * Debug-level logging truncates the same way with a cap of 1000 bytes, so chunks of 999 bytes
     * or fewer appear there in full.
     */
    static final int BYTES_TO_LOG_DEBUG = 1000;

    protected AccessoryCategory mCategory = AccessoryCategory.UNKNOWN;
    protected AccessoryType mAccessoryType = AccessoryType.UNKNOWN;
    protected AccessoryFamily mAccessoryFamily = AccessoryFamily.UNKNOWN;
    protected AccessoryDetails mAccessoryDetails;
    protected Locale mLocale = LocalizationServer.FALLBACK_DEFAULT;
    protected int mBatteryLevel = -1;
    protected AccessoryBatteryState mAccessoryBatteryState = AccessoryBatteryState.UNKNOWN;
    protected CommunicationModule mCommunicationModule;
    /**
     * Made once per instance and used alone by equals and hashCode, so two objects describing the
     * same device stay distinct unless they share this id.
     */
    private final String mInternalUniqueId = Helper.createRandomUUID();
    /**
     * Collects incoming chunks until the subclass drains them; every access locks on the stream
     * itself, so appends and drains cannot interleave.
     */
    private final ByteArrayOutputStream mReceiveBuffer;
    /**
     * Must be set through setProvider before the module reports a non-CONNECTED state, because
     * connectionStateChanged calls it without a null check.
     */
    private AbstractProvider mProvider;

    public AbstractAccessory(CommunicationModule module) {
        mCommunicationModule = module;
        mReceiveBuffer = new ByteArrayOutputStream();
    }

    @Override
    public AccessoryCategory getCategory() {
        return mCategory;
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
    public void onIncomingData(byte[] data) {
        // Null or empty chunks are logged and dropped without triggering handleQueuedData.
        if (data == null || data.length == 0) {
            Log.i(TAG, "got 0 data");
            return;
        }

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

        // A failed write is only logged; handleQueuedData still runs afterwards on whatever the
        // buffer already holds.
        try {
            synchronized (mReceiveBuffer) {
                mReceiveBuffer.write(data);
            }
        } catch (IOException e) {
            Log.e(TAG, "exception queueing incoming data");
        }
        // Runs once per non-empty chunk, so the buffer may hold a partial frame or several frames,
        // and the subclass decides how much to consume.
        handleQueuedData();
    }

    protected abstract void handleQueuedData();

    /**
     * Returns everything queued so far and empties the buffer in one locked step, giving an empty
     * array when nothing is queued; bytes the caller does not use are not put back, so a subclass
     * that finds an incomplete frame must keep those bytes itself.
     */
    protected byte[] getCurrentQueuedData() {
        byte[] buffer;
        synchronized (mReceiveBuffer) {
            buffer = mReceiveBuffer.toByteArray();
            mReceiveBuffer.reset();
        }
        return buffer;
    }

    @Override
    public void connectionStateChanged(AccessoryConnectionState connectionState) {
        // Every state other than CONNECTED, not only a plain disconnect, makes the provider treat
        // this accessory as disconnected before the event is posted; the event itself is posted
        // for every state, CONNECTED included.
        if (connectionState != AccessoryConnectionState.CONNECTED) {
            mProvider.internalReactToAccessoryDisconnect(this);
        }
        Log.t(TAG, "Fire event: " + connectionState);
        // The event is posted with this accessory.
        AccessoryConnectionStateChangedEvent accessoryConnectionStateChangedEvent = new AccessoryConnectionStateChangedEvent(this, connectionState);
        BusProvider.getInstance().post(accessoryConnectionStateChangedEvent);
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
        this.mAccessoryBatteryState = accessoryBatteryState;
    }

    @Override
    public Locale getLocale() {
        return mLocale;
    }

    @Override
    public void setLocale(java.util.Locale locale) {
        // Stores whatever the localization server returns for the requested locale, so getLocale
        // may differ from the argument.
        mLocale = LocalizationServer.getInstance().checkAndAssignLocaleWithFallbackToLanguage(locale);
    }

    @Override
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }

    @Override
    public AccessoryDetails getAccessoryDetails() {
        return mAccessoryDetails;
    }

    public abstract void connect(SuccessFailureListener listener);

    public abstract void disconnect(SuccessFailureListener listener);

    /**
     * Uses the same info and debug truncation as incoming data, then forwards the bytes unchanged
     * to the module; data must not be null because its length is read first.
     */
    public void sendData(byte[] data) {
        if (data.length >= BYTES_TO_LOG) {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG)) + "... (" + data.length + " bytes)");
        } else {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }
        if (data.length >= BYTES_TO_LOG_DEBUG) {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG_DEBUG)) + "... (" + data.length + " bytes)");
        } else {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }
        mCommunicationModule.sendData(data);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractAccessory)) return false;

        AbstractAccessory that = (AbstractAccessory) o;

        // Compares only the internal ids, so category, type, details and battery values play no
        // part; two null ids would count as equal.
        return !(mInternalUniqueId != null ? !mInternalUniqueId.equals(that.mInternalUniqueId) : that.mInternalUniqueId != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, which keeps the two consistent; a null id
        // hashes to 0.
        return mInternalUniqueId != null ? mInternalUniqueId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AbstractAccessory{" +
                "mCategory=" + mCategory +
                ", mAccessoryType=" + mAccessoryType +
                ", mAccessoryFamily=" + mAccessoryFamily +
                ", mAccessoryDetails=" + mAccessoryDetails +
                ", mLocale=" + mLocale +
                ", mBatteryLevel=" + mBatteryLevel +
                ", mAccessoryBatteryState=" + mAccessoryBatteryState +
                ", mInternalUniqueId='" + mInternalUniqueId + '\'' +
                '}';
    }

    public void setProvider(AbstractProvider provider) {
        this.mProvider = provider;
    }
}
