/*
 * Runs an alternative-payment (non-card) transaction by driving the Provider and turning its
 * asynchronous callbacks into process-detail updates through a TransactionProcessStateNotifier.
 * start() registers three provider listeners, then either looks up an existing transaction by
 * session identifier or creates one locally. Both paths meet in notifyRegisteredAndExecute, which
 * reports registration and asks the provider to execute. Each lookup or outcome callback ignores
 * results whose session identifier or transaction differs from its own. Every terminal outcome
 * ends in cleanUp, which unregisters the listeners, decrements the tracker's non-card counter and
 * notifies completion.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.errors.MposError;
import io.mpos.utils.LocalizationUtils;
import io.mpos.processes.TransactionProcessStateNotifier;
import io.mpos.processes.TransactionTypeResolver;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionStatusDetailsCodesSerializer;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * The card-specific continue callbacks are inherited from AbstractUnsupportedProcess and throw;
 * getAccessory() returns null because no accessory takes part.
 */
public class AlternativePaymentTransactionProcess extends AbstractUnsupportedProcess {

    private Provider provider;
    private ProcessTracker tracker;
    private TransactionLocalRegistrationService registrationService;
    /**
     * Held as the concrete type so the workflow can be set on it; the constructor casts the passed
     * TransactionParameters, so any other non-null implementation fails there with
     * ClassCastException.
     */
    private DefaultTransactionParameters transactionParameters;
    private AccountParameters accountParameters;
    /**
     * A non-null value selects the lookup path in start() and is also used to filter lookup
     * callbacks.
     */
    private String sessionIdentifier;
    private BasicTransactionProcessWithRegistrationListener registrationListener;
    private EventDispatcher eventDispatcher;
    private TransactionProcessStateNotifier stateTracker;
    /**
     * Set either by createTransactionAndExecute or by a successful lookup; while it is still null,
     * canBeAborted() returns false.
     */
    private DefaultTransaction transaction;
    /**
     * Resolved once in the constructor and attached to every detail update this process posts.
     */
    private TransactionType transactionType;

    public AlternativePaymentTransactionProcess(Provider provider,
                                                ProcessTracker tracker,
                                                TransactionLocalRegistrationService registrationService,
                                                TransactionParameters transactionParameters,
                                                AccountParameters accountParameters,
                                                String sessionIdentifier,
                                                BasicTransactionProcessWithRegistrationListener registrationListener) {
        this.provider = provider;
        this.tracker = tracker;
        this.registrationService = registrationService;
        this.transactionParameters = (DefaultTransactionParameters) transactionParameters;
        this.accountParameters = accountParameters;
        this.sessionIdentifier = sessionIdentifier;
        this.registrationListener = registrationListener;
        // Requires the provider to be a DefaultProvider; the dispatcher obtained here delivers the
        // onRegistered callback.
        this.eventDispatcher = ((DefaultProvider)this.provider).getPlatformToolkit().getEventDispatcher();
        this.transactionType = TransactionTypeResolver.resolve(this.transactionParameters);

        // When the parameters yield no type and the account scheme is CYBERSOURCE_TOKEN, the
        // process is treated as a refund; in any other unresolved case transactionType stays null
        // and is posted as null.
        if (this.transactionType == null && this.accountParameters.getScheme() == PaymentDetailsScheme.CYBERSOURCE_TOKEN) {
            this.transactionType = TransactionType.REFUND;
        }

        if (this.transactionParameters != null) {
            // Marks the parameters so that the transaction later created from them by the
            // registration service carries the alternative-payment workflow.
            this.transactionParameters.setWorkflow(TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD);
        }

        this.stateTracker = new TransactionProcessStateNotifier("AlternativePaymentTransactionProcess", this, eventDispatcher, registrationListener);

        // Posting INITIALIZED here means getDetails() already has a state right after
        // construction, before start() is called.
        this.stateTracker.postDetailsWithType(TransactionProcessDetailsStateDetails.INITIALIZED, this.transactionType);
    }

    @Override
    public void start() {
        // The counter raised here is lowered in cleanUp().
        this.tracker.incrementNonCardProcessOngoing();
        // Listeners are registered before any provider request, so a lookup or execution result
        // that returns quickly still reaches this process.
        this.provider.addTransactionListener(this.transactionListener);
        this.provider.addTransactionLookupWithSessionIdentifierListener(this.sessionLookupListener);
        this.provider.addProviderComponentListener(this.componentListener);

        // With a session identifier, an existing transaction is looked up and execution waits for
        // the lookup result; without one, a new transaction is created from the parameters and
        // executed immediately.
        if (this.sessionIdentifier != null) {
            startSessionLookup();
        } else {
            createTransactionAndExecute();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Interface functions
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Transaction getTransaction() {
        return this.transaction;
    }

    @Override
    public Accessory getAccessory() {
        return null;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return this.stateTracker.getDetails();
    }

    @Override
    public boolean canBeAborted() {
        // False before a transaction exists, so an abort requested while the session lookup is
        // pending is refused.
        return (this.transaction != null && this.transaction.canBeAborted());
    }

    @Override
    public boolean requestAbort() {
        if(canBeAborted()) {
            // Only issues the request; the outcome arrives later through onTransactionAborted, and
            // the abort success and failure callbacks are empty here.
            this.provider.abortTransaction(this.transaction);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void removeTransactionProcessListener() {
        // Clearing the listener stops updates from reaching the caller, but the process itself
        // keeps running until a terminal callback.
        this.stateTracker.setListener((TransactionProcessListener) null);
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        this.stateTracker.setListener(listener);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal Process logic
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void startSessionLookup() {
        // Posts the querying state first; the result arrives through sessionLookupListener,
        // matched by session identifier.
        this.stateTracker.postDetailsWithType(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING, this.transactionType);
        this.provider.lookupTransactionWithSessionIdentifier(this.sessionIdentifier);
    }

    private void notifyRegisteredAndExecute() {
        // onRegistered is handed to the event dispatcher, while PROCESSING is posted and execution
        // is requested on the calling thread without waiting for that callback.
        this.eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                AlternativePaymentTransactionProcess.this.registrationListener.onRegistered(AlternativePaymentTransactionProcess.this, AlternativePaymentTransactionProcess.this.transaction);
            }
        });

        this.stateTracker.postDetailsWithType(TransactionProcessDetailsStateDetails.PROCESSING, this.transactionType);
        executeTransaction();
    }

    private void createTransactionAndExecute() {
        // The new transaction is given to the notifier before execution so that later posts refer
        // to it.
        this.transaction = this.registrationService.createFromTransactionParametersAndAccountParameters(this.transactionParameters, this.accountParameters);
        this.stateTracker.setTransaction(this.transaction);
        notifyRegisteredAndExecute();
    }

    private void executeTransaction() {
        // The result comes back through transactionListener, which matches it against this
        // transaction by equality.
        this.provider.executeTransaction(this.transaction, this.accountParameters);
    }

    /**
     * Called from every terminal callback. Removing all three listeners stops provider events for
     * other processes from reaching this one, and decrementing balances the increment in start().
     */
    private void cleanUp() {
        this.provider.removeTransactionListener(this.transactionListener);
        this.provider.removeProviderComponentListener(this.componentListener);
        this.provider.removeTransactionLookupWithSessionIdentifierListener(this.sessionLookupListener);
        this.tracker.decrementNonCardProcessOngoing();
        this.stateTracker.notifyCompleted();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private DefaultPaymentDetails createPaymentDetails(AccountParameters accountParameters, TransactionWorkflowType type) {
        // Builds fresh payment details from the account's scheme and source with the given
        // workflow; they replace whatever details the looked-up transaction carried.
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();

        paymentDetails.setScheme(accountParameters.getScheme());
        paymentDetails.setSource(accountParameters.getSource());
        paymentDetails.setWorkflowType(type);

        return paymentDetails;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private TransactionLookupWithSessionIdentifierListener sessionLookupListener = new TransactionLookupWithSessionIdentifierListener() {
        @Override
        public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifierFromListener, Transaction foundTransaction) {
            // The provider's listeners receive lookups for every session, so results for other
            // identifiers are dropped; two null identifiers count as a match.
            if(!valuesEqual(AlternativePaymentTransactionProcess.this.sessionIdentifier, sessionIdentifierFromListener)) {
                return;
            }

            DefaultPaymentDetails paymentDetails = AlternativePaymentTransactionProcess.this.createPaymentDetails(AlternativePaymentTransactionProcess.this.accountParameters, TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD);
            // The found transaction must be a DefaultTransaction so that payment details can be
            // set on it.
            AlternativePaymentTransactionProcess.this.transaction = (DefaultTransaction) foundTransaction;
            AlternativePaymentTransactionProcess.this.transaction.setPaymentDetails(paymentDetails);
            AlternativePaymentTransactionProcess.this.stateTracker.setTransaction(foundTransaction);
            notifyRegisteredAndExecute();
        }

        @Override
        public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifierFromListener, MposError error) {
            if(!valuesEqual(AlternativePaymentTransactionProcess.this.sessionIdentifier, sessionIdentifierFromListener)) {
                return;
            }

            // No transaction exists on this path, so only the error and the type are posted before
            // cleanup.
            AlternativePaymentTransactionProcess.this.stateTracker.postError(error, false, AlternativePaymentTransactionProcess.this.transactionType);
            cleanUp();
        }
    };

    private TransactionListener transactionListener = new TransactionListener() {

        @Override
        public void onTransactionApproved(Transaction transaction) {
            // Matched through equals against this process's transaction; while that field is still
            // null, only a null argument would match.
            if(!valuesEqual(AlternativePaymentTransactionProcess.this.transaction, transaction)) {
                return;
            }

            // The approved instance from the provider replaces the notifier's transaction so that
            // the posted details reflect its final state.
            AlternativePaymentTransactionProcess.this.stateTracker.setTransaction(transaction);
            AlternativePaymentTransactionProcess.this.stateTracker.postDetailsWithType(TransactionProcessDetailsStateDetails.APPROVED, AlternativePaymentTransactionProcess.this.transactionType);
            cleanUp();
        }

        @Override
        public void onTransactionDeclined(Transaction transaction) {
            if(!valuesEqual(AlternativePaymentTransactionProcess.this.transaction, transaction)) {
                return;
            }

            // The decline's status-details code is serialized to a text message, which is posted
            // after the DECLINED state.
            String message = TransactionStatusDetailsCodesSerializer.getInstance().serialize(transaction.getStatusDetails().getCode());
            AlternativePaymentTransactionProcess.this.stateTracker.postState(TransactionProcessDetailsState.DECLINED, TransactionProcessDetailsStateDetails.DECLINED);
            AlternativePaymentTransactionProcess.this.stateTracker.postMessage(AlternativePaymentTransactionProcess.this.transactionType, message);
            cleanUp();
        }

        @Override
        public void onTransactionAborted(Transaction transaction) {
            if(!valuesEqual(AlternativePaymentTransactionProcess.this.transaction, transaction)) {
                return;
            }

            AlternativePaymentTransactionProcess.this.stateTracker.postDetailsWithType(TransactionProcessDetailsStateDetails.ABORTED, AlternativePaymentTransactionProcess.this.transactionType);
            cleanUp();
        }

        @Override
        public void onTransactionFailure(Transaction transaction, MposError error) {
            if(!valuesEqual(AlternativePaymentTransactionProcess.this.transaction, transaction)) {
                return;
            }

            // The second argument is true only when the failed transaction's status is
            // INCONCLUSIVE; a failure with any other status posts the error with false.
            AlternativePaymentTransactionProcess.this.stateTracker.postError(error, transaction.getStatus() == TransactionStatus.INCONCLUSIVE, AlternativePaymentTransactionProcess.this.transactionType);
            cleanUp();
        }

        // The three handlers below are empty, so action prompts and abort results change no state
        // here; only the four callbacks above end the process.
        @Override
        public void onTransactionActionRequired(Transaction transaction, TransactionAction action, TransactionActionSupport actionSupport) {
        }

        @Override
        public void onTransactionAbortSuccess(Transaction transaction) {
        }

        @Override
        public void onTransactionAbortFailure(Transaction transaction, MposError error) {
        }
    };

    private ProviderComponentListener componentListener = new ProviderComponentListener() {
        @Override
        public void onTransactionStateChange(Transaction transaction, TransactionState state, boolean isPrimaryAccessoryCard) {
            // AWAITING_COMPLETION reported by the provider posts this state. The transaction
            // argument is compared with this process's transaction.
            if (state == TransactionState.AWAITING_COMPLETION && valuesEqual(AlternativePaymentTransactionProcess.this.transaction, transaction)) {
                AlternativePaymentTransactionProcess.this.stateTracker.postDetailsWithType(TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL, AlternativePaymentTransactionProcess.this.transactionType);
            }
        }

        @Override
        public void onDisplayUpdate(final String[] message, final DisplayUpdateType updateType, DisplayUpdateSupport support) {
            // Display text is forwarded only after AWAITING_COMPLETION has moved the details to
            // waiting-for-processor-approval; the message lines are trimmed and posted as
            // PROCESSING_COMPLETED information. Unlike the other callbacks, this one compares no
            // transaction.
            if (AlternativePaymentTransactionProcess.this.stateTracker.getDetails().getStateDetails() == TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PROCESSOR_APPROVAL) {
                AlternativePaymentTransactionProcess.this.stateTracker.postDetailsWithInformation(TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED, LocalizationUtils.trimAll(message));
            }
        }

        // Accessory state is ignored because this process works without an accessory.
        @Override
        public void onAccessoryStateChange(Accessory accessory, AccessoryState state) {
        }
    };

}
