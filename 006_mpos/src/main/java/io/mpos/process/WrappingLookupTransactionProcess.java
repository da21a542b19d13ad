/*
 * Runs a transaction that must first be found by its session identifier: start registers provider
 * listeners and connects to the accessory, a processing prompt is shown, and the provider is asked
 * to look the transaction up. A successful lookup either turns into an abort or is handed to a
 * process built by the factory, which then takes over. Two atomic flags coordinate aborts:
 * abortRequested records a merchant request made before delegation, and abortStarted stops a
 * second provider abort from being sent. States and errors reach the process listener through the
 * shared notifier, and the abort, error and disconnect paths end in resetState, which unregisters
 * listeners, clears both flags and signals completion.
 */
package io.mpos.process;

import bolts.Continuation;
import bolts.Task;

import io.mpos.processes.TransactionProcessFactory;
import io.mpos.processes.TransactionProcessStateNotifier;
import io.mpos.utils.LocalizationUtils;
import io.mpos.workflow.magstripe.DefaultTransactionListener;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.listener.AbortTransactionListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects to the accessory, looks up a transaction by its session identifier and then
 * hands the found transaction over to a delegate process.
 */
public class WrappingLookupTransactionProcess implements StartableTransactionProcess {
    /**
     * Set to null in the constructor and never changed, so every notifier post that passes it
     * carries no type; only showAbortedAndFinish substitutes the looked-up transaction's type.
     */
    private final TransactionType transactionType;
    private EventDispatcher eventDispatcher;
    private TransactionProcessStateNotifier notifier;
    private DefaultProvider provider;
    private String sessionIdentifier;
    private ProcessTracker processTracker;
    /**
     * Filled only by a successful lookup for this session; null before that, which getTransaction
     * returns as is.
     */
    private DefaultTransaction transaction;
    private AccessoryParameters accessoryParameters;
    private AccessoryModule accessoryModule;
    private TransactionLocalRegistrationService localRegistrationService;
    private TransactionProcessListener processListener;
    private TransactionProcessParameters processParameters;
    /**
     * Set by requestAbort while connecting or looking up, and checked once the connect or the
     * lookup finishes so the abort happens at a point where the provider can act on it.
     */
    private final AtomicBoolean abortRequested = new AtomicBoolean(false);
    /**
     * Guards abortWithReason so connect results, lookup results and merchant requests that arrive
     * together send only one provider abort; cleared again in resetState.
     */
    private final AtomicBoolean abortStarted = new AtomicBoolean(false);
    /**
     * Null until the lookup succeeds, so the forwarding methods below do nothing before that.
     */
    private StartableTransactionProcess delegateProcess;
    private Accessory accessory;
    private TransactionProcessFactory processFactory;
    /**
     * Non-null only while the accessory connection is running; requestAbort uses it to decide
     * whether to abort the connection itself.
     */
    private AccessoryProcess accessoryProcess;
    private TransactionListener transactionListener;
    /**
     * The provider may report lookups for other sessions, so both callbacks ignore results whose
     * identifier differs from this process's identifier.
     */
    private TransactionLookupWithSessionIdentifierListener lookupListener = new TransactionLookupWithSessionIdentifierListener() {
        @Override
        public void onTransactionLookupWithSessionIdentifierSuccess(String sessionIdentifier, Transaction transaction) {
            if (!WrappingLookupTransactionProcess.this.sessionIdentifier.equals(sessionIdentifier)) {
                return;
            }
            WrappingLookupTransactionProcess.this.transaction = (DefaultTransaction) transaction;
            // An abort requested while the lookup was running is carried out now, through the
            // provider, instead of starting the delegate.
            if (abortRequested.get()) {
                abortWithReason(AbortReason.MERCHANT_ABORTED, null);
            } else {
                // Listeners are removed and the tracker count decremented before delegation, so
                // this wrapper no longer reacts to provider events the delegate will handle.
                unregisterListeners();
                startDelegateProcess();
            }
        }

        @Override
        public void onTransactionLookupWithSessionIdentifierFailure(String sessionIdentifier, MposError error) {
            Log.d(WrappingLookupTransactionProcess.class.getSimpleName(), String.format("Lookup with session identifier failed for id '%s'", sessionIdentifier));
            if (!WrappingLookupTransactionProcess.this.sessionIdentifier.equals(sessionIdentifier)) {
                return;
            }
            // The disconnect is scheduled two seconds ahead while the error is posted at once;
            // when the disconnect completes, resetState signals completion.
            disconnectAfterDelay(error);
            notifier.postError(error, false, transactionType);
        }
    };

    /**
     * Receives the outcome of provider.abortTransaction issued by abortWithReason; it is
     * registered in start for that purpose.
     */
    private AbortTransactionListener abortListener = new AbortTransactionListener() {
        @Override
        public void onTransactionAbortSuccess() {
            // An error was already posted, as abortWithReason does for an accessory error, so no
            // aborted prompt is shown; the process only disconnects or resets.
            if (notifier.hasError()) {
                if (!accessoryParameters.isKeepAlive() && !accessoryModule.getConnectedAccessories().isEmpty()) {
                    disconnectAfterDelay(null);
                } else {
                    resetState();
                }
                return;
            }
            // The aborted prompt needs a connected accessory; without one the ABORTED state is
            // posted directly.
            if (!accessoryModule.getConnectedAccessories().isEmpty()) {
                showAbortedAndFinish();
            } else {
                notifyAborted();
            }
        }

        @Override
        public void onTransactionAbortFailure(MposError error) {
            // A failed abort is reported as an error and the wrapper still finishes through
            // resetState.
            reportError(error);
        }
    };

    public WrappingLookupTransactionProcess(String sessionIdentifier, DefaultProvider provider, ProcessTracker processTracker, AccessoryParameters accessoryParameters, AccessoryModule accessoryModule, TransactionLocalRegistrationService localRegistrationService, TransactionProcessParameters processParameters, TransactionProcessListener processListener, TransactionProcessFactory processFactory) {
        this.sessionIdentifier = sessionIdentifier;
        this.provider = provider;
        this.eventDispatcher = provider.getPlatformToolkit().getEventDispatcher();
        this.processTracker = processTracker;
        this.accessoryParameters = accessoryParameters;
        this.accessoryModule = accessoryModule;
        this.localRegistrationService = localRegistrationService;
        this.processListener = processListener;
        this.processParameters = processParameters;
        this.processFactory = processFactory;
        this.transactionType = null;
        // The notifier sends states and errors to processListener via the provider's event
        // dispatcher and tracks whether an error has been posted.
        this.notifier = new TransactionProcessStateNotifier(WrappingLookupTransactionProcess.class.getSimpleName(), this, this.eventDispatcher, this.processListener);
        abortRequested.set(false);
        this.transactionListener = new DefaultTransactionListener();
    }

    @Override
    public void start() {
        // Listeners must be in place before the connection starts, otherwise a lookup or abort
        // result could arrive with nobody listening; this also increments the non-card process
        // count.
        registerListeners();
        notifier.postStateWithType(TransactionProcessDetailsState.CONNECTING_TO_ACCESSORY, TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY, transactionType);

        accessoryProcess = accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Status updates are the only place the accessory is captured; the prompts and the
                // disconnect below all need it.
                WrappingLookupTransactionProcess.this.accessory = accessory;
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                // Cleared first so a later requestAbort no longer routes to the finished
                // connection process.
                accessoryProcess = null;
                // States other than these three leave the process where it is.
                switch (details.getState()) {
                    case COMPLETED:
                        onAccessoryCompleted();
                        break;
                    case ABORTED:
                        abortWithReason(AbortReason.MERCHANT_ABORTED, null);
                        break;
                    case FAILED:
                        abortWithReason(AbortReason.ACCESSORY_ERROR, details.getError());
                        break;
                }
            }
        });
    }

    /**
     * Each continue method below only has an effect once the delegate exists; before the lookup
     * succeeds the call is dropped.
     */
    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        if (delegateProcess != null) {
            delegateProcess.continueWithCustomerSignatureOnReceipt();
        }
    }

    @Override
    public void continueWithCustomerSignature(byte[] signature, boolean retry) {
        if (delegateProcess != null) {
            delegateProcess.continueWithCustomerSignature(signature, retry);
        }
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean identityVerified) {
        if (delegateProcess != null) {
            delegateProcess.continueWithCustomerIdentityVerified(identityVerified);
        }
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        if (delegateProcess != null) {
            delegateProcess.continueWithSelectedApplication(applicationInformation);
        }
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
        if (delegateProcess != null) {
            delegateProcess.continueCreditDebitSelectionWithCredit();
        }
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        if (delegateProcess != null) {
            delegateProcess.continueCreditDebitSelectionWithDebit();
        }
    }

    @Override
    public void continueDccSelectionWithOriginalAmount() {
        if (delegateProcess != null) {
            delegateProcess.continueDccSelectionWithOriginalAmount();
        }
    }

    @Override
    public void continueDccSelectionWithConvertedAmount() {
        if (delegateProcess != null) {
            delegateProcess.continueDccSelectionWithConvertedAmount();
        }
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public Accessory getAccessory() {
        // Returns null before delegation, even though the accessory field may already be set by
        // the connection.
        return delegateProcess != null ? delegateProcess.getAccessory() : null;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return delegateProcess != null ? delegateProcess.getDetails() : null;
    }

    @Override
    public boolean canBeAborted() {
        // Before delegation the wrapper can always be aborted through requestAbort.
        if (delegateProcess == null) {
            return true;
        }
        return delegateProcess.canBeAborted();
    }

    @Override
    public boolean requestAbort() {
        // While connecting, the connection process is aborted; once delegated, the delegate decides.
        if (!abortRequested.get() && accessoryProcess != null) {
            accessoryProcess.requestAbort();
        } else if (!abortRequested.get() && delegateProcess != null) {
            return delegateProcess.requestAbort();
        }

        // Examples: the first call during connection aborts the connection and returns true; a
        // call after delegation returns the delegate's answer without setting the flag; any call
        // when the flag is already set skips both branches and returns true.
        abortRequested.set(true);
        return abortRequested.get();
    }

    @Override
    public void removeTransactionProcessListener() {
        if (delegateProcess != null) {
            delegateProcess.removeTransactionProcessListener();
        }
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        if (delegateProcess != null) {
            delegateProcess.setTransactionProcessListener(listener);
        }
    }

    /**
     * Posts feedback first and then asks the provider to abort; the result comes back through
     * abortListener.
     */
    private void abortWithReason(final AbortReason reason, MposError error) {
        Log.d(WrappingLookupTransactionProcess.class.getSimpleName(), "Aborting transaction");

        if (abortStarted.get()) {
            Log.d(WrappingLookupTransactionProcess.class.getSimpleName(), "Aborting already started, canceled the new request");
            return;
        }

        abortStarted.set(true);

        // An accessory error is shown as an error post, which later makes notifier.hasError true
        // in abortListener; other reasons show a localized aborting message instead.
        if (reason == AbortReason.ACCESSORY_ERROR) {
            if (error != null) {
                notifier.postError(error, false, transactionType);
            }
        } else {
            LocalizationPromptParameters parameters = new LocalizationPromptParameters.Builder(LocalizationPrompt.TRANSACTION_ABORTING).build();
            String[] localizedMessage = LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);
            notifier.postDetailsWithInformation(TransactionProcessDetailsStateDetails.PROCESSING_COMPLETED, LocalizationUtils.trimAll(localizedMessage));
        }

        // Uses the session identifier rather than the transaction, since the lookup may not have
        // returned yet.
        provider.abortTransaction(sessionIdentifier, reason);
    }

    private void reportError(MposError error) {
        notifier.postError(error, false, transactionType);
        resetState();
    }

    private void notifyAborted() {
        finishWithState(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);
    }

    /**
     * Posts the final state and then completes, so the listener sees the state before the
     * completion signal.
     */
    private void finishWithState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        notifier.postStateWithType(state, stateDetails, transactionType);
        resetState();
    }

    /**
     * Clearing both flags lets a later start and abort proceed; unregisterListeners also
     * decrements the tracker count that registerListeners raised.
     */
    private void resetState() {
        abortStarted.set(false);
        abortRequested.set(false);
        unregisterListeners();
        notifier.notifyCompleted();
    }

    /**
     * An abort requested while connecting is carried out here, once the connection is finished.
     */
    private void onAccessoryCompleted() {
        if (abortRequested.get()) {
            abortWithReason(AbortReason.MERCHANT_ABORTED, null);
            return;
        }

        // The lookup itself waits until the processing prompt has been displayed.
        notifier.postStateWithType(TransactionProcessDetailsState.INITIALIZING_TRANSACTION, TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING, transactionType);
        showProcessingAndLookup();
    }

    /**
     * Paired with unregisterListeners; the tracker increment and decrement must stay balanced.
     */
    private void registerListeners() {
        processTracker.incrementNonCardProcessOngoing();
        provider.addTransactionLookupWithSessionIdentifierListener(lookupListener);
        provider.addTransactionVoidingListener(abortListener);
        provider.addTransactionListener(transactionListener);
    }

    private void unregisterListeners() {
        provider.removeTransactionListener(transactionListener);
        provider.removeTransactionVoidingListener(abortListener);
        provider.removeTransactionLookupWithSessionIdentifierListener(lookupListener);
        processTracker.decrementNonCardProcessOngoing();
    }

    private void showAbortedAndFinish() {
        // The found transaction's type is preferred; before a lookup it falls back to the null
        // field.
        final TransactionType type = transaction != null ? transaction.getType() : transactionType;

        // Shows an aborted status prompt on the accessory, which is cast to PaymentAccessory; both
        // outcomes post ABORTED and then either disconnect or keep the connection when keep-alive
        // is set.
        PaymentWorkflowHelper.showStatusCodePrompt((PaymentAccessory) accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory object, LocalizationPrompt result) {
                onPromptShown(object, result);
            }

            @Override
            public void onOperationFailure(Accessory object, MposError error) {
                onPromptFailed(object, error);
            }

            public void onPromptShown(Accessory accessory, LocalizationPrompt prompt) {
                notifier.postStateWithType(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED, type);

                // Without keep-alive the accessory is disconnected after a delay and the
                // disconnect completion resets state; with keep-alive the wrapper resets at once.
                if (!accessoryParameters.isKeepAlive()) {
                    disconnectAfterDelay(null);
                } else {
                    resetState();
                }
            }

            public void onPromptFailed(Accessory object, MposError error) {
                Log.d(WrappingLookupTransactionProcess.class.getSimpleName(), "Display message failed for aborted tx");
                if (!accessoryParameters.isKeepAlive()) {
                    // This branch posts ABORTED with the field type, while the keep-alive branch
                    // does the same through notifyAborted, which also resets state.
                    notifier.postStateWithType(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED, transactionType);
                    disconnectAfterDelay(null);
                } else {
                    notifyAborted();
                }
            }
        }, LocalizationPrompt.COMPLETED_WITH_STATUS, TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, type, DefaultTransaction.getWorkflowOrNull(transaction));
    }

    /**
     * The lookup starts only after the processing prompt succeeds; a prompt failure becomes an
     * accessory-error abort.
     */
    private void showProcessingAndLookup() {
        PaymentWorkflowHelper.displayPrompt((PaymentAccessory)accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory accessory, LocalizationPrompt prompt) {
                onPromptShown(accessory, prompt);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                onPromptFailed(accessory, error);
            }

            public void onPromptShown(Accessory accessory, LocalizationPrompt prompt) {
                // The result arrives asynchronously through lookupListener.
                provider.lookupTransactionWithSessionIdentifier(sessionIdentifier);
            }

            public void onPromptFailed(Accessory accessory, MposError error) {
                Log.d(WrappingLookupTransactionProcess.class.getSimpleName(), "Display message failed for processing tx");
                abortWithReason(AbortReason.ACCESSORY_ERROR, error);
            }
        }, LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    // Waits two seconds before disconnecting so the last prompt stays visible on the accessory.
    private void disconnectAfterDelay(final MposError error) {
        // Task.delay completes after 2000 milliseconds, and the continuation then starts the
        // disconnect.
        Task.delay(2000).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) {
                disconnectAccessory(error);
                return null;
            }
        });
    }

    /**
     * The disconnect outcome decides how the wrapper finishes; status changes are ignored.
     */
    private void disconnectAccessory(final MposError error) {
        accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                if (details.getError() != null) {
                    Log.i(WrappingLookupTransactionProcess.class.getSimpleName(), "accessory disconnect failure: " + details.getError());
                } else {
                    Log.i(WrappingLookupTransactionProcess.class.getSimpleName(), "accessory disconnect success");
                }

                // A completed or failed disconnect both just reset state, since the error is
                // already logged; an aborted disconnect posts ABORTED before resetting.
                switch (details.getState()) {
                    case COMPLETED:
                    case FAILED:
                        resetState();
                        break;
                    case ABORTED:
                        notifyAborted();
                        break;
                }
            }
        });

    }

    /**
     * The delegate receives the same listener, tracker and parameters, so from here on it reports
     * to the process listener directly and this wrapper only forwards calls.
     */
    private void startDelegateProcess() {
        delegateProcess = processFactory.createTransactionProcess(transaction, accessoryParameters, accessoryModule, provider, processTracker, localRegistrationService, processListener, processParameters);
        delegateProcess.start();
    }
}
