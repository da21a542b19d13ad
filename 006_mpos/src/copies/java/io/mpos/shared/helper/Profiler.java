/*
 * Records a timestamped trail of begin, end and error events for SDK operations in one shared
 * Profiler, along with weakly held context and an overall status. Each event method builds a
 * ProfilerItem and passes it to addToProfilerItems. That method trims repeated accessory-connect
 * attempts and folds any error message into the status details before appending. A trigger source
 * owns the session: resetFromTriggerSource and persistFromTriggerSource act only when their
 * argument equals the current source. Persisting asks the provider's online or offline transaction
 * processor, chosen by the mode set at the last reset, to store the profiling data.
 */
package io.mpos.shared.helper;

import io.mpos.accessories.Accessory;
import io.mpos.core.TransactionService;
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

public class 	Profiler {

	/**
	 * ERROR items are made only by endMeasurementWithError, and only they carry an error message.
	 */
	public enum Action {
		BEGIN, END, ERROR
	}

	/**
	 * ACCESSORY_CONNECT is the only category that gets special handling here, in
	 * checkAndDeleteAccessoryConnectErrorRepetition.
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
		TRANSACTION_PROCESSING_FINALIZE_RECOVERY,
		TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
		TRANSACTION_PROVIDER_PRINTING_PROCESS,
		TRANSACTION_PROVIDER_CARD_PROCESS,
		TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS,
		TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS,
		RECEIPT_QUERY,
		TRANSACTION_QUERY,
		DCC_LOOKUP,
		IMAGE_COMPRESSION
	}

	/**
	 * OK after a reset; it becomes ERROR once an item with a non-empty error is added, unless
	 * setStatus overrides it.
	 */
	public enum Status {
		OK, ERROR
	}

	/**
	 * Names the layer that owns the current session; reset and persist calls from any other source
	 * are ignored.
	 */
	public enum TriggerSource {
		PROVIDER, TRANSACTION_PROVIDER
	}

	private static Profiler sharedProfiler;
	private static SimpleDateFormat mUtcDateFormat;

	private TransactionMode mMode;
	/**
	 * Time of the last reset, in the format of getCurrentUtcString.
	 */
	private String mReferenceTimestamp;
	private List<ProfilerItem> mProfileItems;
	private TriggerSource mTriggerSource;

	/**
	 * Context objects are held weakly, so the getters return null once the referent has been
	 * garbage collected.
	 */
	private WeakReference<Accessory> mAccessory;
	private String mAccessoryIdentifier;
	private WeakReference<DefaultProvider> mProvider;
	private WeakReference<Transaction> mTransaction;
	private String mPhoneInfo;
	private Status mStatus;
	private String mStatusDetails;

	private static final char STATUS_DETAILS_DELIMITER = '|';

	/**
	 * mProfileItems and mTriggerSource must be set before the reset call, because the reset clears
	 * the list and runs only when the source matches PROVIDER.
	 */
	private Profiler() {
		mMode = TransactionMode.ONLINE;
		mStatus = Status.OK;
		mProfileItems = new CopyOnWriteArrayList<>();
		mTriggerSource = Profiler.TriggerSource.PROVIDER;

		resetFromTriggerSource(Profiler.TriggerSource.PROVIDER);
		mReferenceTimestamp = getCurrentUtcString();
	}

	/**
	 * Creates the profiler on the first call; later calls return that same instance.
	 */
	public static Profiler getInstance() {
		if (sharedProfiler == null) {
			sharedProfiler = new Profiler();
		}

		return sharedProfiler;
	}

	public TriggerSource getTriggerSource() {
		return mTriggerSource;
	}

	public void setTriggerSource(TriggerSource pTriggerSource) {
		mTriggerSource = pTriggerSource;
	}

	public String getReferenceTimestamp() {
		return mReferenceTimestamp;
	}

	public void beginMeasurement(Category pCategory, String pInfo) {
		ProfilerItem profilerItem = new ProfilerItem(pCategory, Action.BEGIN, getCurrentUtcString(), pInfo);
		addToProfilerItems(profilerItem);
	}

	public void endMeasurement(Category pCategory, String pInfo) {
		ProfilerItem profilerItem = new ProfilerItem(pCategory, Action.END, getCurrentUtcString(), pInfo);
		addToProfilerItems(profilerItem);
	}

	/**
	 * The error is stored on the item before it is added, so addToProfilerItems can append it to
	 * the status details; the item records no info text.
	 */
	public void endMeasurementWithError(Category pCategory, String pErrorMessage) {
		ProfilerItem profilerItem = new ProfilerItem(pCategory, Action.ERROR, getCurrentUtcString());
		profilerItem.mError = pErrorMessage;
		addToProfilerItems(profilerItem);
	}

	/**
	 * Joins the message to earlier details with '|' and marks the status ERROR; a null or empty
	 * message changes nothing. Example: details "timeout" plus message "declined" gives
	 * "timeout|declined".
	 */
	private void updateStatusDetails(String pErrorMessage) {
		if (pErrorMessage == null || pErrorMessage.isEmpty()) {
			return;
		}

		int offset = mStatusDetails == null ? 0 : mStatusDetails.length();
		StringBuilder builder = new StringBuilder();

		if (offset > 0) {
			builder.append(mStatusDetails);
			builder.append(STATUS_DETAILS_DELIMITER);
		}
		builder.append(pErrorMessage);

		mStatusDetails = builder.toString();
		mStatus = Status.ERROR;
	}

	/**
	 * Pruning runs before the new item is appended, so the new BEGIN is not counted among the
	 * repeats it searches for.
	 */
	private void addToProfilerItems(ProfilerItem pProfilerItem) {
		checkAndDeleteAccessoryConnectErrorRepetition(pProfilerItem);
		updateStatusDetails(pProfilerItem.getError());
		mProfileItems.add(pProfilerItem);
	}

	private void checkAndDeleteAccessoryConnectErrorRepetition(ProfilerItem pProfilerItem) {
		if (pProfilerItem.getCategory() == Category.ACCESSORY_CONNECT && pProfilerItem.getAction() == Action.BEGIN) {
			// Looks at the latest 5 items; if two accessory connect begins are found there,
			// everything from the most recent one on is dropped to keep repeated attempts short.
			int reducedLogLength = 4;
			// Counts ACCESSORY_CONNECT BEGIN items in the window; beginIndex keeps the most recent
			// one.
			int errorCount = 0;
			int beginIndex = -1;

			int i = mProfileItems.size() - 1;
			while (i >= 0 && reducedLogLength >= 0) {
				reducedLogLength--;
				ProfilerItem profilerItem = mProfileItems.get(i);
				if (profilerItem.getCategory() == Category.ACCESSORY_CONNECT && profilerItem.getAction() == Action.BEGIN) {
					errorCount++;
					if (errorCount == 1) {
						beginIndex = i;
					} else if (errorCount == 2) {
						// Example: a list ending in connect items BEGIN(5), ERROR(6), BEGIN(7),
						// ERROR(8) receives a new BEGIN. The scan finds BEGIN at 7, then at 5, and
						// clears 7 and 8, so the new BEGIN follows ERROR(6). Indices below
						// beginIndex are untouched by the clear, so the scan can continue.
						mProfileItems.subList(beginIndex, mProfileItems.size()).clear();
					}
				}
				i--;
			}
		}
	}

	/**
	 * Returns the live list itself; as a CopyOnWriteArrayList, it gives iterators a snapshot while
	 * events are still being added.
	 */
	public List<ProfilerItem> getProfileItems() {
		return mProfileItems;
	}

	public Accessory getAccessory() {
		if ( null == mAccessory ) {
			return null;
		}
		return mAccessory.get();
	}

	public void setAccessory(Accessory pAccessory) {
		mAccessory = new WeakReference<Accessory>(pAccessory);
	}

	public String getAccessoryIdentifier() {
		return mAccessoryIdentifier;
	}

	public void setAccessoryIdentifier(String pAccessoryIdentifier) {
		mAccessoryIdentifier = pAccessoryIdentifier;
	}

	public DefaultProvider getProvider() {
		if ( null == mProvider ) {
			return null;
		}
		return mProvider.get();
	}

	/**
	 * pProvider must not be null, because its platform toolkit is read at once to fill the phone
	 * info, and a reset does not clear that info.
	 */
	public void setProvider(DefaultProvider pProvider) {
		mProvider = new WeakReference<DefaultProvider>(pProvider);
		setPhoneInfo(mProvider.get().getPlatformToolkit().getDeviceInformation());
	}

	public Transaction getTransaction() {
		if ( null == mTransaction ) {
			return null;
		}
		return mTransaction.get();
	}

	public void setTransaction(Transaction pTransaction) {
		mTransaction = new WeakReference<Transaction>(pTransaction);
	}

	public String getPhoneInfo() {
		return mPhoneInfo;
	}

	public void setPhoneInfo(String pPhoneInfo) {
		mPhoneInfo = pPhoneInfo;
	}

	/**
	 * Joins manufacturer and device name with one space: manufacturer "X" and name "Y" give "X Y".
	 */
	private void setPhoneInfo(DeviceInformation pPhoneInfo) {
		mPhoneInfo = pPhoneInfo.getManufacturer() + " " + pPhoneInfo.getDeviceName();
	}

	public Status getStatus() {
		return mStatus;
	}

	/**
	 * Overrides the status set by error events; the next error with a message sets ERROR again.
	 */
	public void setStatus(Status pStatus) {
		mStatus = pStatus;
	}

	public String getStatusDetails() {
		return mStatusDetails;
	}

	/**
	 * Later error messages are appended after this value with '|' unless it is null or empty.
	 */
	public void setStatusDetails(String pStatusDetails) {
		mStatusDetails = pStatusDetails;
	}

	/**
	 * Formats the current time in UTC as year-month-day and hours:minutes:seconds.milliseconds;
	 * every caller reuses the one formatter built on first use.
	 */
	static String getCurrentUtcString() {
		if (mUtcDateFormat == null) {
			mUtcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			mUtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return mUtcDateFormat.format(new Date());
	}

	/**
	 * A null transaction gives "<content>, without transaction", e.g. "Refund, without
	 * transaction"; otherwise the content is followed by the quoted identifier, session
	 * identifier, status and status code.
	 */
	public String createTransactionMessage(String pContent, Transaction pTransaction) {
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

	/**
	 * Unlike the two-argument form, this one reads the transaction without a null check. A null
	 * error is written as an empty string between the quotes.
	 */
	public String createTransactionMessage(String pContent, MposError pError, Transaction pTransaction) {
		return String.format("%s with error: '%s', id: '%s', session id: '%s', status: '%s', status code: '%s'",
				pContent,
				pError != null ? pError.toString() : "",
				pTransaction.getIdentifier(),
				pTransaction.getSessionIdentifier(),
				pTransaction.getStatus(),
				pTransaction.getStatusDetails().getCode());
	}

	public void resetFromTriggerSource(TriggerSource pTriggerSource) {
		resetFromTriggerSource(pTriggerSource, TransactionMode.ONLINE);
	}

	/**
	 * Only the current trigger source may reset. The trigger source, provider and phone info
	 * survive the reset, while items, context, status and the reference timestamp start over.
	 */
	public void resetFromTriggerSource(TriggerSource pTriggerSource, TransactionMode pTransactionMode) {
		if (mTriggerSource != pTriggerSource) {
			return;
		}

		mMode = pTransactionMode;
		mProfileItems.clear();
		mTransaction = null;
		mAccessory = null;
		mAccessoryIdentifier = null;
		mStatus = Status.OK;
		mStatusDetails = null;
		mReferenceTimestamp = getCurrentUtcString();
	}

	/**
	 * Does nothing unless the caller is the current trigger source and the provider is still
	 * reachable; the trail is not cleared here.
	 */
	public void persistFromTriggerSource(final TriggerSource pTriggerSource) {
		if (mTriggerSource != pTriggerSource) {
			return;
		}

		DefaultProvider provider = getProvider();
		if (provider == null) {
			return;
		}

		TransactionService transactionProcessor;
		// The mode recorded at the last reset picks the online or offline processor.
		if (mMode == TransactionMode.ONLINE) {
			transactionProcessor = provider.getTransactionProcessor();
		} else {
			transactionProcessor = provider.getOfflineTransactionProcessor();
		}

		// Both outcomes are ignored, so the caller is not told when a store fails.
		GenericOperationSuccessFailureListener<TransactionService, Void> listener = new GenericOperationSuccessFailureListener<TransactionService, Void>() {

			@Override
			public void onOperationSuccess(TransactionService pModule, Void pData) {
				// nothing to do
			}

			@Override
			public void onOperationFailure(TransactionService pModule, MposError pError) {
				// nothing to do
			}
		};

		transactionProcessor.storeTransactionProfilingData(listener);
	}

	/**
	 * One recorded event; being an inner class, each item holds a reference to its Profiler.
	 */
	public class ProfilerItem {

		Category mCategory;
		Action mAction;
		String mTimepoint;
		String mInfo;
		/**
		 * Set only on ERROR items, directly by endMeasurementWithError.
		 */
		String mError;

		public ProfilerItem(Category pCategory, Action pAction, String pTimepoint) {
			mCategory = pCategory;
			mAction = pAction;
			mTimepoint = pTimepoint;
		}

		public ProfilerItem(Category pCategory, Action pAction, String pTimepoint, String pInfo) {
			mCategory = pCategory;
			mAction = pAction;
			mTimepoint = pTimepoint;
			mInfo = pInfo;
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
