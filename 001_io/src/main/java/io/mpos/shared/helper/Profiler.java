/*
 * Collects timestamped BEGIN, END and ERROR items per category in one shared instance, along with
 * weak references to the current provider, transaction and accessory. Callers open and close
 * measurements with beginMeasurement, endMeasurement and endMeasurementWithError, and each item is
 * stamped from one shared UTC formatter. A trigger source gates resetFromTriggerSource and
 * persistFromTriggerSource, so only calls from the source currently set can clear the items or
 * start a synchronize. That synchronize runs on the provider's online or offline transaction
 * processor, chosen by the mode given at the last accepted reset.
 */
package io.mpos.shared.helper;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.TransactionOperations;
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
     * Held weakly so the profiler does not keep the accessory, provider or transaction alive; the
     * getters return null when nothing was set or the object has been collected.
     */
    private WeakReference<Accessory> mAccessory;
    private String mAccessoryIdentifier;
    private WeakReference<DefaultProvider> mProvider;
    private WeakReference<Transaction> mTransaction;

    /**
     * A copy-on-write list lets other threads iterate the items while new ones are appended; each
     * add copies the backing array.
     */
    private List<ProfilerItem> mProfileItems;
    /**
     * Picks the processor that persistFromTriggerSource synchronizes with; it is assigned only by
     * an accepted resetFromTriggerSource.
     */
    private TransactionMode mMode = TransactionMode.ONLINE;
    private String mPhoneInfo;

    /**
     * Names the caller that owns the reset and persist cycle; reset and persist calls from any
     * other source are ignored.
     */
    public enum TriggerSource {
        PROVIDER, TRANSACTION_PROVIDER
    }

    private TriggerSource mTriggerSource;
    /**
     * UTC time of construction or of the last reset that passed the source check.
     */
    private String mReferenceTimestamp;

    private Profiler() {
        mProfileItems = new CopyOnWriteArrayList<>();
        // The default has to be set before the reset call, because that reset returns early unless
        // the given source matches mTriggerSource.
        mTriggerSource = TriggerSource.PROVIDER;// Default
        resetFromTriggerSource(mTriggerSource);
        mReferenceTimestamp = getCurrentUtcString();
    }

    public TriggerSource getTriggerSource() {
        return mTriggerSource;
    }

    /**
     * Changing the source clears nothing by itself; it only decides which later reset or persist
     * calls take effect.
     */
    public void setTriggerSource(TriggerSource triggerSource) {
        mTriggerSource = triggerSource;
    }

    public String getReferenceTimestamp() {
        return mReferenceTimestamp;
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
        TRANSACTION_PROCESSING_EXECUTE_RECOVERY,
        TRANSACTION_PROCESSING_VOID_RECOVERY,
        IMAGE_COMPRESSION,
        //Following ones are specific for TRANSACTION_PROVIDER. Don't mix this with the ones above.
        TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
        TRANSACTION_PROVIDER_PRINTING_PROCESS,
        TRANSACTION_PROVIDER_CARD_PROCESS,
        TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS, TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS, RECEIPT_QUERY, TRANSACTION_QUERY, DCC_LOOKUP

    }

    public enum Action {
        BEGIN, END, ERROR
    }

    /**
     * A non-static inner class, so each item belongs to the Profiler that built it; in this file
     * mInfo is set only by the four-argument constructor and mError only by
     * endMeasurementWithError.
     */
    public class ProfilerItem {
        Category mCategory;
        Action mAction;
        String mTimepoint;
        String mInfo;
        String mError;

        public ProfilerItem(Category category, Action action, String timepoint) {
            mCategory = category;
            mAction = action;
            mTimepoint = timepoint;
        }

        public ProfilerItem(Category category, Action action, String timepoint, String info) {
            mCategory = category;
            mAction = action;
            mTimepoint = timepoint;
            mInfo = info;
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

    private static Profiler sharedProfiler = null;

    /**
     * Creates the shared instance lazily on the first call; later calls return that same object.
     */
    public static Profiler getInstance() {
        if (sharedProfiler == null) {
            sharedProfiler = new Profiler();
        }

        return sharedProfiler;
    }

    public void beginMeasurement(Category category, String info) {
        addToProfilerItems(new ProfilerItem(category, Action.BEGIN, getCurrentUtcString(), info));
    }


    /**
     * The second argument is stored in the item's info field, the same field that beginMeasurement
     * fills.
     */
    public void endMeasurement(Category category, String gatewaySessionReference) {
        addToProfilerItems(new ProfilerItem(category, Action.END, getCurrentUtcString(), gatewaySessionReference));
    }

    public void endMeasurementWithError(Category category, String error) {
        // Error items carry no info; the error text is written to mError after construction.
        ProfilerItem profilerData = new ProfilerItem(category, Action.ERROR, getCurrentUtcString());
        profilerData.mError = error;
        addToProfilerItems(profilerData);
    }

    private void addToProfilerItems(ProfilerItem profilerData) {
        // Trimming runs before the add, so the new item is never counted or removed by it.
        checkAndDeleteAccessoryConnectErrorRepetition(profilerData);
        mProfileItems.add(profilerData);
    }

    private void checkAndDeleteAccessoryConnectErrorRepetition(ProfilerItem profilerData) {
        /*
         * When a new ACCESSORY_CONNECT begin is added and at least two earlier ACCESSORY_CONNECT begins are found
         * among the last few items, drop everything from the most recent of them on, so repeated connect attempts
         * don't pile up.
         * */
        if (profilerData.getCategory() == Category.ACCESSORY_CONNECT && profilerData.getAction() == Action.BEGIN) {
            int counter = 0;
            int firstOccurrence = -1;
            List<ProfilerItem> profilerItems = mProfileItems; //just an alias for better visibility
            // At most five trailing items are examined, because the check runs while the budget
            // goes 4, 3, 2, 1, 0. Example: with items A, CB, ERR, CB, ERR, where CB is a connect
            // begin, the scan finds index 3 first and index 1 second. It clears indices 3 and 4,
            // and the new begin then follows A, CB, ERR.
            int shouldCheckNextNElements = 4;
            for (int i = profilerItems.size() - 1; i >= 0 && shouldCheckNextNElements >= 0; i--) {
                shouldCheckNextNElements--;
                ProfilerItem profilerItem = profilerItems.get(i);
                if (profilerItem.getCategory() == Category.ACCESSORY_CONNECT
                        && profilerItem.getAction() == Action.BEGIN) {
                    counter++;
                    if (counter == 1) {
                        firstOccurrence = i;
                    } else if (counter == 2) {
                        // Only the second match clears; a third match changes nothing, and the
                        // indices still to be scanned lie below firstOccurrence, so they stay
                        // valid after the clear.
                        profilerItems.subList(firstOccurrence, profilerItems.size()).clear();
                    }
                }
            }
        }
    }


    /**
     * Returns the live list rather than a copy, so an accepted reset empties what callers hold.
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
        mAccessory = new WeakReference<>(accessory);
    }

    public String getAccessoryIdentifier() {
        return mAccessoryIdentifier;
    }

    public void setAccessoryIdentifier(String accessoryIdentifier) {
        mAccessoryIdentifier = accessoryIdentifier;
    }

    public DefaultProvider getProvider() {
        if (mProvider == null) {
            return null;
        }
        return mProvider.get();
    }

    public void setProvider(DefaultProvider provider) {
        mProvider = new WeakReference<>(provider);
        // The provider is dereferenced at once to read device information, so it must be non-null
        // here.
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

    private void setPhoneInfo(DeviceInformation deviceInformation) {
        // Phone info is the manufacturer, a space, then the device name; the public String
        // overload sets the text directly.
        mPhoneInfo = deviceInformation.getManufacturer() + " " + deviceInformation.getDeviceName();
    }

    public void setPhoneInfo(String phoneInfo) {
        mPhoneInfo = phoneInfo;
    }

    private static SimpleDateFormat mUtcDateFormat;

    /**
     * One SimpleDateFormat serves every call, so the method is synchronized. The formatter is
     * built on first use with the UTC zone, so stamps (year-month-day, 24-hour time, milliseconds)
     * do not depend on the device's time zone.
     */
    static synchronized String getCurrentUtcString() {
        if (mUtcDateFormat == null) {
            mUtcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            mUtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return mUtcDateFormat.format(new Date());
    }


    public void resetFromTriggerSource(TriggerSource triggerSource) {
        // This overload always resets to ONLINE mode.
        resetFromTriggerSource(triggerSource, TransactionMode.ONLINE);
    }

    /**
     * This will allow invoking the reset logic only from certain source like {@link  TriggerSource#PROVIDER} or {@link TriggerSource#TRANSACTION_PROVIDER}.
     * If the source, that calls the reset, is different with the initial one set more high level source, it won't reset and nothing will happen
     *
     * @param transactionMode the mode used when the items are persisted later
     */
    public void resetFromTriggerSource(TriggerSource triggerSource, TransactionMode transactionMode) {
        // Example: with the source set to TRANSACTION_PROVIDER, a reset from PROVIDER returns here
        // and keeps the items, mode and references unchanged.
        if (mTriggerSource != triggerSource) { // Profiler current high level source is different with the actual call source //nothing will happen
            return;
        }
        mMode = transactionMode;
        // The provider and phone info survive a reset; only the items, the transaction, accessory
        // and identifier are dropped, and the reference timestamp is renewed.
        mProfileItems.clear();
        mTransaction = null;
        mAccessory = null;
        mAccessoryIdentifier = null;
        mReferenceTimestamp = getCurrentUtcString();
    }

    /**
     * This will allow invoking the persist logic only from certain source like {@link  TriggerSource#PROVIDER} or {@link TriggerSource#TRANSACTION_PROVIDER}.
     * If the source, that calls the persist, is different with the initial one set more high level source, nothing will happen
     */
    public void persistFromTriggerSource(TriggerSource triggerSource) {
        if (mTriggerSource != triggerSource) { // Profiler current high level source is different with the actual call source //nothing will happen
            return;
        }

        DefaultProvider internProvider = getProvider();
        // Nothing is synchronized when the provider was never set or has been collected.
        if (internProvider == null) {
            return;
        }

        TransactionOperations operations;
        // Any mode other than ONLINE uses the offline processor.
        if (mMode == TransactionMode.ONLINE) {
            operations = internProvider.getTransactionProcessor();
        } else {
            operations = internProvider.getOfflineTransactionProcessor();
        }

        // The listener ignores both outcomes, so persisting reports no result or error to its
        // caller.
        operations.synchronize(new GenericOperationSuccessFailureListener<TransactionOperations, Void>() {
            @Override
            public void onOperationFailure(TransactionOperations operation, MposError error) {

            }

            @Override
            public void onOperationSuccess(TransactionOperations operation, Void details) {

            }
        });
    }

    public String createTransactionMessage(String pContent, Transaction pTransaction) {
        // With no transaction, the result is the content followed by ", without transaction".
        // Otherwise the identifier, session identifier, status and status-details code are
        // appended in quotes, so the status details must be non-null.
        if (pTransaction == null) {
            return String.format("%s, without transaction", pContent);
        } else {
            return String.format("%s with id: '%s', session id: '%s', status: '%s', status code: '%s'",
                    pContent,
                    pTransaction.getIdentifier(),
                    pTransaction.getSessionIdentifier(),
                    pTransaction.getStatus(),
                    pTransaction.getStatusDetails().getCode());
        }
    }

    public String createTransactionMessage(String pContent, MposError pError, Transaction pTransaction) {
        // Unlike the other overload, this one needs a non-null transaction; a null error prints as
        // an empty quoted string.
        return String.format("%s with error: '%s', id: '%s', session id: '%s', status: '%s', status code: '%s'",
                pContent,
                pError != null ? pError.toString() : "",
                pTransaction.getIdentifier(),
                pTransaction.getSessionIdentifier(),
                pTransaction.getStatus(),
                pTransaction.getStatusDetails().getCode());
    }
}
