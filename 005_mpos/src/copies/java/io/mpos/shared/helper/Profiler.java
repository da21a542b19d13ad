/*
 * Records a timeline of timed events (begin, end or error per category, each stamped with a UTC
 * time string) in one process-wide instance, together with weak links to the current provider,
 * accessory and transaction. Callers add events through the measurement methods, and each addition
 * first passes through a trim step that collapses repeated accessory-connect attempts. A trigger
 * source set on the instance gates both reset and persist, so only the caller whose source matches
 * can clear the timeline or ask the provider's online or offline transaction processor to persist
 * it. The transaction mode chosen at the last reset decides which processor is used when
 * persisting.
 */
package io.mpos.shared.helper;

import io.mpos.internal.processing.TransactionProcessor;
import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class Profiler {

    /**
     * Created lazily by getInstance on first use; afterwards the same instance is handed out, so
     * all profiling state is shared.
     */
    private static Profiler sharedProfiler = null;

    /**
     * Accessory, provider and transaction are held weakly, so the profiler does not keep them
     * alive; their getters return null once they are collected or were never set.
     */
    private WeakReference<Accessory> mAccessory;
    private WeakReference<DefaultProvider> mProvider;
    private WeakReference<Transaction> mTransaction;
    private String mAccessoryIdentifier;
    /**
     * Copy-on-write list, so readers iterating the list returned by getProfileItems see a stable
     * snapshot while new events are appended.
     */
    private List<ProfilerItem> mProfileItems;
    /**
     * UTC time string of the last reset (or of construction), taken as the start of the current
     * timeline.
     */
    private String mReferenceTimestamp;
    private TriggerSource mTriggerSource;

    private String mPhoneInfo;

    private static SimpleDateFormat mUtcDateFormat;

    /**
     * Set only by resetFromTriggerSource; it picks the online or offline transaction processor in
     * persistFromTriggerSource.
     */
    private TransactionMode mMode = TransactionMode.ONLINE;

    public static Profiler getInstance() {
        if (sharedProfiler == null) {
            sharedProfiler = new Profiler();
        }
        return sharedProfiler;
    }

    /**
     * The trigger source must be PROVIDER before the reset call, because resetFromTriggerSource
     * does nothing when the sources differ.
     */
    private Profiler() {
        mProfileItems = new CopyOnWriteArrayList<>();
        mTriggerSource = TriggerSource.PROVIDER;
        resetFromTriggerSource(TriggerSource.PROVIDER);
        mReferenceTimestamp = getCurrentUtcString();
    }

    public TriggerSource getTriggerSource() {
        return mTriggerSource;
    }

    public void setTriggerSource(TriggerSource triggerSource) {
        this.mTriggerSource = triggerSource;
    }

    public String getReferenceTimestamp() {
        return mReferenceTimestamp;
    }

    public void beginMeasurement(Category category, String info) {
        ProfilerItem item = new ProfilerItem(category, Action.BEGIN, getCurrentUtcString(), info);
        addToProfilerItems(item);
    }

    public void endMeasurement(Category category, String info) {
        ProfilerItem item = new ProfilerItem(category, Action.END, getCurrentUtcString(), info);
        addToProfilerItems(item);
    }

    /**
     * Error items are built without info; the error text goes into mError, which the constructors
     * never set.
     */
    public void endMeasurementWithError(Category category, String error) {
        ProfilerItem item = new ProfilerItem(category, Action.ERROR, getCurrentUtcString());
        item.mError = error;
        addToProfilerItems(item);
    }

    private void addToProfilerItems(ProfilerItem item) {
        checkAndDeleteAccessoryConnectErrorRepetition(item);
        mProfileItems.add(item);
    }

    /**
     * Only a new ACCESSORY_CONNECT BEGIN triggers this. The loop looks at the last five items at
     * most (j runs from 4 down to 0). The first matching BEGIN found from the end is remembered.
     * When a second one is found, the remembered BEGIN and everything after it are removed.
     * Example: the list ends [BEGIN@5, ERROR@6, BEGIN@7, ERROR@8] and a new BEGIN arrives. Index 7
     * is recorded and index 5 is the second match, so items 7 and 8 are cleared. The new BEGIN is
     * then appended after item 6.
     */
    private void checkAndDeleteAccessoryConnectErrorRepetition(ProfilerItem item) {
        int calls = 0, lastIndex = -1;
        if (item.getCategory() == Category.ACCESSORY_CONNECT && item.getAction() == Action.BEGIN) {
            for(int i = mProfileItems.size() - 1, j = 4; i >= 0 && j >= 0; i--, j--) {
                ProfilerItem current = mProfileItems.get(i);
                if (current.getCategory() == Category.ACCESSORY_CONNECT && current.getAction() == Action.BEGIN) {
                    calls++;

                    if (calls == 1) {
                        lastIndex = i;
                    } else if (calls == 2){
                        mProfileItems.subList(lastIndex, mProfileItems.size()).clear();
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, so later measurements and resets show up in it.
     */
    public List<ProfilerItem> getProfileItems() {
        return mProfileItems;
    }

    public Accessory getAccessory() {
        if (mAccessory == null) {
            return null;
        }
        return mAccessory.get();
    }

    public void setAccessory(Accessory accessory) {
        this.mAccessory = new WeakReference<>(accessory);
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

    /**
     * The provider must be non-null, because its platform toolkit is read right away to fill in
     * the phone info.
     */
    public void setProvider(DefaultProvider provider) {
        this.mProvider = new WeakReference<>(provider);
        setPhoneInfo(mProvider.get().getPlatformToolkit().getDeviceInformation());
    }

    public Transaction getTransaction() {
        if (mTransaction == null) {
            return null;
        }
        return mTransaction.get();
    }

    public void setTransaction(Transaction transaction) {
        this.mTransaction = new WeakReference<>(transaction);
    }

    public String getPhoneInfo() {
        return mPhoneInfo;
    }

    public void setPhoneInfo(String phoneInfo) {
        mPhoneInfo = phoneInfo;
    }

    /**
     * Phone info is the manufacturer and device name joined by one space.
     */
    private void setPhoneInfo(DeviceInformation deviceInfo) {
        this.mPhoneInfo = deviceInfo.getManufacturer() + " " + deviceInfo.getDeviceName();
    }

    /**
     * The formatter is built once and reused. It prints year-month-day, a space, then hours,
     * minutes, seconds and milliseconds, always in UTC regardless of the device's zone.
     */
    static String getCurrentUtcString() {
        if (mUtcDateFormat == null) {
            mUtcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            mUtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return mUtcDateFormat.format(new Date());
    }

    /**
     * Resets in ONLINE mode.
     */
    public void resetFromTriggerSource(TriggerSource triggerSource) {
        resetFromTriggerSource(triggerSource, TransactionMode.ONLINE);
    }

    /**
     * Clears the timeline and the accessory and transaction links, but keeps the provider and
     * phone info. Calls from a source other than the current one are ignored, so one caller cannot
     * wipe a timeline started by the other.
     */
    public void resetFromTriggerSource(TriggerSource triggerSource, TransactionMode transactionMode) {
        if (mTriggerSource != triggerSource) {
            return;
        }
        mMode = transactionMode;
        mProfileItems.clear();
        mTransaction = null;
        mAccessory = null;
        mAccessoryIdentifier = null;
        mReferenceTimestamp = getCurrentUtcString();
    }

    /**
     * Does nothing unless the source matches and a provider is still reachable. The listener
     * ignores both success and failure, so callers get no result from this method.
     */
    public void persistFromTriggerSource(TriggerSource triggerSource) {
        if (mTriggerSource != triggerSource) {
            return;
        }
        DefaultProvider provider = getProvider();
        if (provider == null) {
            return;
        }
        TransactionProcessor transactionProcessor;
        if (mMode == TransactionMode.ONLINE) {
            transactionProcessor = provider.getTransactionProcessor();
        } else {
            transactionProcessor = provider.getOfflineTransactionProcessor();
        }
        transactionProcessor.persistProfilerData(new GenericOperationSuccessFailureListener<TransactionProcessor, Void>() {
            @Override
            public void onOperationSuccess(TransactionProcessor operationSource, Void value) {

            }

            @Override
            public void onOperationFailure(TransactionProcessor operationSource, MposError error) {

            }
        });
    }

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
        TRANSACTION_TIP_ADJUST,
        SYNCHRONIZE_CONFIGURATION,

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
        TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS,
        TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS,

        RECEIPT_QUERY,
        TRANSACTION_QUERY,

        DCC_LOOKUP
    }

    public enum Action {
        BEGIN,
        END,
        ERROR
    }

    public enum TriggerSource {
        PROVIDER,
        TRANSACTION_PROVIDER
    }

    /**
     * Inner (non-static) class, so each item is tied to the profiler instance that created it. The
     * category, action and timepoint are fixed at construction; info is set only by the
     * four-argument constructor.
     */
    public class ProfilerItem {
        Category mCategory;
        Action mAction;
        String mTimepoint;
        String mInfo;
        String mError;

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
}
