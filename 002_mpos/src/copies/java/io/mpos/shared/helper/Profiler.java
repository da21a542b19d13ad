/*
 * Records timestamped BEGIN, END and ERROR entries per category in one lazily created shared
 * instance. It also keeps weak references to the current transaction, accessory and provider, plus
 * an accessory identifier and phone details. Every entry passes through addToProfilerItems, which
 * first trims repeated accessory-connect attempts. A trigger source decides which caller may reset
 * or persist the data: resetFromTriggerSource and persistFromTriggerSource return early unless
 * their argument equals the current source. Timestamps come from a single shared UTC formatter.
 */
package io.mpos.shared.helper;

import io.mpos.operations.TransactionOperations;
import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactions.Transaction;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class Profiler {
    /**
     * The {@link Category} of the {@link ProfilerItem}.
     */
    public enum Category {
        INTERNAL,
        PROVIDER,
        HTTP,
        ACCESSORY_CONNECT,
        ACCESSORY_UPDATE_CHECK,
        ACCESSORY_UPDATE,
        ACCESSORY_PROVISION,
        TRANSACTION_LOOKUP,
        TRANSACTION_REGISTRATION,
        TRANSACTION_REFUND,
        TRANSACTION_CAPTURE,
        TRANSACTION_PROCESSING,
        TRANSACTION_PROCESSING_UPDATE_CHECK,
        TRANSACTION_PROCESSING_DETECTING_CARD,
        TRANSACTION_PROCESSING_PAYMENT_WORKFLOW,
        TRANSACTION_PROCESSING_ON_DEVICE,
        TRANSACTION_PROCESSING_ACTION_REQUIRED,
        TRANSACTION_PROCESSING_EXECUTE,
        TRANSACTION_PROCESSING_FINALIZE,
        TRANSACTION_PROCESSING_ABORT,
        TRANSACTION_PROCESSING_VOID,
        TRANSACTION_PROCESSING_ERROR,
        TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
        TRANSACTION_PROVIDER_PRINTING_PROCESS,
        TRANSACTION_PROVIDER_CARD_PROCESS,
        RECEIPT_QUERY,
        TRANSACTION_QUERY
    }

    /**
     * The {@link Action} of the {@link ProfilerItem}.
     */
    public enum Action {
        BEGIN,
        END,
        ERROR
    }

    /**
     * Inner class representing a single profiler observation entry.
     */
    public class ProfilerItem {
        /**
         * Package-private so endMeasurementWithError can set mError after construction.
         */
        Category mCategory;
        Action mAction;
        /**
         * Text produced by getCurrentUtcString, UTC with millisecond precision.
         */
        String mTimepoint;
        String mInfo;
        String mError;

        /**
         * Leaves mInfo and mError null; used for ERROR items, which carry error text instead of
         * info.
         */
        public ProfilerItem(Category category, Action action, String timepoint) {
            this.mCategory = category;
            this.mAction = action;
            this.mTimepoint = timepoint;
        }

        public ProfilerItem(Category category, Action action, String timepoint, String info) {
            this.mCategory = category;
            this.mAction = action;
            this.mTimepoint = timepoint;
            this.mInfo = info;
        }

        public Category getCategory() {
            return mCategory;
        }

        public Action getAction() {
            return mAction;
        }

        public String getTimepoint() {
            return mTimepoint;
        }

        public String getInfo() {
            return mInfo;
        }

        public String getError() {
            return mError;
        }

        @Override
        public String toString() {
            return "ProfilerData{" +
                    "mCategory=" + mCategory +
                    ", mAction=" + mAction +
                    ", mTimepoint=" + mTimepoint +
                    ", mInfo='" + mInfo + '\'' +
                    ", mError='" + mError + '\'' +
                    '}';
        }
    }

    /**
     * Created on the first getInstance call and then returned to every caller.
     */
    private static Profiler sharedProfiler;
    /**
     * Weak references keep the profiler from holding these objects alive; their getters return
     * null when never set or already collected.
     */
    private WeakReference<Transaction> mTransaction;
    private WeakReference<Accessory> mAccessory;
    private WeakReference<DefaultProvider> mProvider;
    private String mReferenceTimestamp;
    private String mAccessoryIdentifier;
    private String mPhoneInfo;
    /**
     * CopyOnWriteArrayList: iterators work on a snapshot, so readers of getProfileItems are not
     * disturbed by later additions or by the sublist clearing below.
     */
    private List<ProfilerItem> mProfileItems = new CopyOnWriteArrayList<>();
    private TriggerSource mTriggerSource;
    private static SimpleDateFormat mUtcDateFormat;

    public enum TriggerSource {
        PROVIDER,
        TRANSACTION_PROVIDER
    }

    /**
     * The source is set to PROVIDER before the reset so that resetFromTriggerSource(PROVIDER)
     * passes its guard and starts from an empty state.
     */
    private Profiler() {
        mTriggerSource = TriggerSource.PROVIDER;
        resetFromTriggerSource(mTriggerSource);
        mReferenceTimestamp = getCurrentUtcString();
    }

    public static Profiler getInstance() {
        if (sharedProfiler == null) {
            sharedProfiler = new Profiler();
        }
        return sharedProfiler;
    }

    public TriggerSource getTriggerSource() {
        return mTriggerSource;
    }

    /**
     * Changes which source's later reset and persist calls take effect; calls naming any other
     * source are ignored.
     */
    public void setTriggerSource(TriggerSource triggerSource) {
        this.mTriggerSource = triggerSource;
    }

    public String getReferenceTimestamp() {
        return mReferenceTimestamp;
    }

    /**
     * Called when the measurement begins. The Profiler records a BEGIN item with the current UTC time.
     *
     * @param category The category that this measurement represents.
     * @param info     Additional information for the observation &amp; statistics
     */
    public void beginMeasurement(Category category, String info) {
        addToProfilerItems(new ProfilerItem(category, Action.BEGIN, getCurrentUtcString(), info));
    }

    /**
     * Called when the measurement ends. The Profiler records an END item with the current UTC time.
     *
     * @param category The {@link Category} that passed before to beginMeasurement()
     * @param info     Additional information for the observation &amp; statistics
     */
    public void endMeasurement(Category category, String info) {
        addToProfilerItems(new ProfilerItem(category, Action.END, getCurrentUtcString(), info));
    }

    public void endMeasurementWithError(Category category, String error) {
        ProfilerItem item = new ProfilerItem(category, Action.ERROR, getCurrentUtcString());
        item.mError = error;
        addToProfilerItems(item);
    }

    /**
     * Trimming runs before the add, so the incoming BEGIN item itself is never removed.
     */
    private void addToProfilerItems(ProfilerItem item) {
        checkAndDeleteAccessoryConnectErrorRepetition(item);
        mProfileItems.add(item);
    }

    private void checkAndDeleteAccessoryConnectErrorRepetition(ProfilerItem item) {
        // if another accessory connect begins while two connect begins are already among the
        // latest items, the items from the most recent connect begin on are cleared
        if (item.getCategory() == Category.ACCESSORY_CONNECT && item.getAction() == Action.BEGIN) {
            // abortCounter starts at 4 and the loop runs while it is at least 0, which gives five
            // iterations at most.
            int amountOfHits = 0;
            int startIndex = -1;
            int abortCounter = 4;

            // we check the last 5 items only
            for (int a = mProfileItems.size() - 1; a >= 0 && abortCounter >= 0; a--) {
                abortCounter--;
                ProfilerItem candidateForCleanup = mProfileItems.get(a);
                if (candidateForCleanup.getCategory() == Category.ACCESSORY_CONNECT && candidateForCleanup.getAction() == Action.BEGIN) {
                    amountOfHits++;
                    if (amountOfHits == 1) {
                        startIndex = a;
                    } else if (amountOfHits == 2) {
                        // Example with items [X, CB, Y, CB, Z] and a new connect BEGIN: index 3 is
                        // the first hit, index 1 the second, so subList(3, 5) is cleared, leaving
                        // [X, CB, Y] before the new item is added. Only the tail is removed, so
                        // the remaining smaller indices stay valid; a third hit changes nothing.
                        mProfileItems.subList(startIndex, mProfileItems.size()).clear();
                    }
                }
            }
        }

    }

    /**
     * Returns the observed {@link ProfilerItem ProfilerItems}.
     *
     * @return the list of ProfileItem
     */
    public List<ProfilerItem> getProfileItems() {
        // Returns the live list, not a copy, so callers see entries added later and are affected
        // by resets.
        return mProfileItems;
    }

    public Accessory getAccessory() {
        if (mAccessory == null) {
            return null;
        }
        return mAccessory.get();
    }

    public void setAccessory(Accessory accessory) {
        mAccessory = new WeakReference<>(accessory);
    }

    public String getAccessoryIdentifier() {
        return mAccessoryIdentifier;
    }

    public void setAccessoryIdentifier(String accessoryIdentifier) {
        this.mAccessoryIdentifier = accessoryIdentifier;
    }

    public DefaultProvider getProvider() {
        if (mProvider == null) {
            return null;
        }
        return mProvider.get();
    }

    public void setProvider(DefaultProvider provider) {
        mProvider = new WeakReference<>(provider);
        // The provider must be non-null, because the phone info is read from its platform toolkit
        // right away.
        setPhoneInfo(mProvider.get().getPlatformToolkit().getDeviceInformation());
    }

    public Transaction getTransaction() {
        if (mTransaction == null) {
            return null;
        }
        return mTransaction.get();
    }

    public void setTransaction(Transaction transaction) {
        mTransaction = new WeakReference<>(transaction);
    }

    public String getPhoneInfo() {
        return mPhoneInfo;
    }

    public void setPhoneInfo(String phoneInfo) {
        this.mPhoneInfo = phoneInfo;
    }

    private void setPhoneInfo(DeviceInformation deviceInfo) {
        // Stored as manufacturer and device name joined by one space.
        mPhoneInfo = deviceInfo.getManufacturer() + " " + deviceInfo.getDeviceName();
    }

    /**
     * The formatter is built on first use and pinned to UTC, so every timepoint and reference
     * timestamp shares one format and zone independent of the device locale.
     */
    static String getCurrentUtcString() {
        if (mUtcDateFormat == null) {
            mUtcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            mUtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return mUtcDateFormat.format(new Date());
    }

    /**
     * Clears the items, the transaction and accessory references, and the accessory identifier,
     * then takes a new reference timestamp. The provider reference and phone info are kept.
     */
    public void resetFromTriggerSource(TriggerSource triggerSource) {
        if (mTriggerSource != triggerSource) {
            return;
        }

        this.mProfileItems.clear();
        this.mTransaction = null;
        this.mAccessory = null;
        this.mAccessoryIdentifier = null;
        this.mReferenceTimestamp = getCurrentUtcString();


    }

    /**
     * Persisting does not clear the items; that only happens through resetFromTriggerSource.
     */
    public void persistFromTriggerSource(Profiler.TriggerSource triggerSource) {
        if (mTriggerSource != triggerSource) {
            return;
        }

        // persist items
        DefaultProvider defaultProvider = getProvider();
        // Nothing is persisted once the provider was never set or has been collected.
        if (defaultProvider == null) {
            return;
        }

        // Both listener callbacks are empty, so success and failure of persisting are both
        // ignored.
        defaultProvider.getTransactionProcessor().persistProfilerData(new GenericOperationSuccessFailureListener<TransactionOperations, Void>() {
            @Override
            public void onOperationFailure(TransactionOperations operations, MposError error) {}

            @Override
            public void onOperationSuccess(TransactionOperations operations, Void result) {}
        });

    }
}
