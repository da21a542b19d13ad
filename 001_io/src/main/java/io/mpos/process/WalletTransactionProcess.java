package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.factory.TransactionProcessStatusPoster;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Runs a transaction that needs no accessory. The provider listeners receive events for every
 * transaction, so each terminal callback acts only when the identifier matches this process's
 * transaction.
 */
public final class WalletTransactionProcess extends NonInteractiveTransactionProcess {

	private Provider provider;
	private ProcessTracker processTracker;
	private TransactionLocalRegistrationService registrationService;
	private TransactionParameters parameters;
	private AccountParameters accountParameters;
	BasicTransactionProcessWithRegistrationListener listener;
	private EventDispatcher eventDispatcher;

	private TransactionProcessStatusPoster detailsTracker;

	private DTOConversionHelper conversionHelper = new DTOConversionHelper();

	Transaction transaction;
	
	public WalletTransactionProcess(Provider provider, ProcessTracker processTracker, TransactionLocalRegistrationService registrationService, TransactionParameters parameters, AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener listener) {
		this.provider = provider;
		this.processTracker = processTracker;
		this.registrationService = registrationService;
		this.parameters = parameters;
		this.accountParameters = accountParameters;
		this.listener = listener;
		// The provider must be a DefaultProvider, or this cast throws.
		this.eventDispatcher = ((DefaultProvider) this.provider).getPlatformToolkit().getEventDispatcher();

		this.detailsTracker = new TransactionProcessStatusPoster("WalletTransactionProcess", this, eventDispatcher, listener);
		this.detailsTracker.postLocalizedStatus(TransactionProcessDetailsStateDetails.INITIALIZED, false);
	}

	@Override
	public void start() {

		// Balanced by exactly one decrement in each terminal callback (approved, declined,
		// aborted, failure). The abort success and failure callbacks do not decrement.
		this.processTracker.incrementNonCardProcessOngoing();

		// Listeners are added before the transaction is executed so no early event is missed.
		provider.addTransactionListener(transactionListener);
		provider.addProviderComponentListener(componentListener);

		// The transaction stays null until start, so getTransaction returns null and canBeAborted
		// returns false before this point.
		transaction = this.registrationService.createFromTransactionParameters(parameters);

		this.detailsTracker.setTransaction(transaction);
		
		this.eventDispatcher.fire(new Runnable() {
			@Override
			public void run() {
				// This runs on the dispatcher, after start has already moved on to execution.
				listener.onRegistered(WalletTransactionProcess.this, transaction);
			}
		});
		
		this.detailsTracker.postLocalizedStatus(TransactionProcessDetailsStateDetails.PROCESSING, false);
		this.provider.executeTransaction(transaction, accountParameters);
	}

	@Override
	public Transaction getTransaction() {
		return transaction;
	}

	@Override
	public Accessory getAccessory() {
		return null;
	}

	@Override
	public TransactionProcessDetails getDetails() {
		return this.detailsTracker.getProcessDetails();
	}

	private TransactionListener transactionListener = new TransactionListener() {

		@Override
		public void onTransactionApproved(Transaction transaction) {
			// Cleanup happens only here and in the other terminal callbacks. Listeners, the
			// ongoing counter and completion must all be handled together, or the tracker count
			// drifts.
			if (WalletTransactionProcess.this.transaction.getIdentifier().equals(transaction.getIdentifier())) {
				detailsTracker.setTransaction(transaction);
				detailsTracker.postLocalizedStatus(TransactionProcessDetailsStateDetails.APPROVED,false);

				WalletTransactionProcess.this.provider.removeTransactionListener(transactionListener);
				WalletTransactionProcess.this.provider.removeProviderComponentListener(componentListener);
				WalletTransactionProcess.this.processTracker.decrementNonCardProcessOngoing();
				detailsTracker.complete();
			}
		}

		@Override
		public void onTransactionDeclined(Transaction transaction) {
			if (WalletTransactionProcess.this.transaction.getIdentifier().equals(transaction.getIdentifier())) {
				// The status details code becomes the information line shown for the decline.
				String statusDetails = conversionHelper.createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode());

				detailsTracker.updateState(TransactionProcessDetailsState.DECLINED, TransactionProcessDetailsStateDetails.DECLINED);
				detailsTracker.postInformation(statusDetails, false);

				WalletTransactionProcess.this.provider.removeTransactionListener(transactionListener);
				WalletTransactionProcess.this.provider.removeProviderComponentListener(componentListener);
				WalletTransactionProcess.this.processTracker.decrementNonCardProcessOngoing();
				detailsTracker.complete();
			}
		}

		@Override
		public void onTransactionAborted(Transaction transaction) {
			if (WalletTransactionProcess.this.transaction.getIdentifier().equals(transaction.getIdentifier())) {
				detailsTracker.postLocalizedStatus(TransactionProcessDetailsStateDetails.ABORTED, false);

				WalletTransactionProcess.this.provider.removeTransactionListener(transactionListener);
				WalletTransactionProcess.this.provider.removeProviderComponentListener(componentListener);
				WalletTransactionProcess.this.processTracker.decrementNonCardProcessOngoing();
				detailsTracker.complete();
			}
		}

		@Override
		public void onTransactionFailure(Transaction transaction, MposError error) {
			if (WalletTransactionProcess.this.transaction.getIdentifier().equals(transaction.getIdentifier())) {
				// The last flag marks the outcome as inconclusive when the transaction status is
				// INCONCLUSIVE.
				detailsTracker.postError(error, false, transaction.getStatus() == TransactionStatus.INCONCLUSIVE);

				WalletTransactionProcess.this.provider.removeTransactionListener(transactionListener);
				WalletTransactionProcess.this.provider.removeProviderComponentListener(componentListener);
				WalletTransactionProcess.this.processTracker.decrementNonCardProcessOngoing();
				detailsTracker.complete();
			}
		}

		@Override
		public void onTransactionAbortSuccess(Transaction transaction) {
		}

		@Override
		public void onTransactionAbortFailure(Transaction transaction, MposError mposError) {
		}

		@Override
		public void onTransactionActionRequired(Transaction transaction, TransactionAction action,
				TransactionActionSupport supportObject) {
		}
	};

	private ProviderComponentListener componentListener = new ProviderComponentListener() {

		@Override
		public void onTransactionStateChange(Transaction transaction, TransactionState state, boolean reserved) {
			if (state == TransactionState.AWAITING_COMPLETION && transaction.equals(WalletTransactionProcess.this.transaction)) {
				detailsTracker.postLocalizedStatus(TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL, false);
			}
		}

		@Override
		public void onAccessoryStateChange(Accessory accessory, AccessoryState accessoryState) {
		}

		@Override
		public void onDisplayUpdate(String[] lines, DisplayUpdateType displayUpdateType,
				DisplayUpdateSupport supportObject) {
			// Display lines count only while waiting for processor approval. The first one moves
			// the status to PROCESSING_COMPLETED, so later lines are ignored unless the state
			// returns to waiting.
			if (detailsTracker.getProcessDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL) {
				detailsTracker.postStatusWithInfo(TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED, DisplayLineHelper.formatLines(lines));
			}
		}
	};

	@Override
	public boolean canBeAborted() {
		return (transaction != null && transaction.canBeAborted());
	}

	@Override
	public boolean requestAbort() {
		if (this.canBeAborted()) {
			// This only asks the provider to abort. The outcome arrives through
			// onTransactionAborted or another terminal callback.
			this.provider.abortTransaction(transaction);
			return true;
		}
		return false;
	}

	@Override
	public void removeTransactionProcessListener() {
		// Only the status tracker's listener changes. onRegistered still goes to the listener
		// given to the constructor.
		this.detailsTracker.setListener(null);
	}

	@Override
	public void setTransactionProcessListener(TransactionProcessListener listener) {
		this.detailsTracker.setListener(listener);
	}
}
