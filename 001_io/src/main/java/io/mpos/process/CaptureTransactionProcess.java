/*
 * Captures an earlier transaction through the provider, with no card reader involved. The
 * constructor checks its inputs and posts INITIALIZED. start() registers captureListener, posts
 * PROCESSING and asks the provider to capture. The provider answers through captureListener, which
 * ignores results for other parameters and otherwise posts the error or approval and calls
 * finish(). finish() ends the profiler measurement, completes the notifier, unregisters the
 * listener and decrements the non-card process counter that start() incremented, so the process is
 * meant to run start() once and finish() once.
 */
package io.mpos.process;

import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.factory.TransactionProcessStatusPoster;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public final class CaptureTransactionProcess extends NonInteractiveTransactionProcess {
    private final ProcessTracker processTracker;
    private TransactionParameters transactionParameters;
    private Provider provider;
    private Transaction transaction;
    private TransactionProcessStatusPoster notifier;
    private Profiler profiler = Profiler.getInstance();

    /**
     * Undoes what start() set up; the profiler message reports the transaction status after an
     * approval and "completed without transaction" after a failure, since only approval assigns
     * the transaction.
     */
    protected final void finish() {
        String successMessage = transaction != null ? "completed transaction with result : " + transaction.getStatus() : "completed without transaction";
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, successMessage);
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        notifier.complete();
        this.provider.removeCaptureTransactionListener(captureListener);
        this.processTracker.decrementNonCardProcessOngoing();
    }

    /**
     * The parameters must be non-null and reference a transaction, and the provider must be
     * non-null and actually a DefaultProvider, because it is cast below to reach the platform
     * toolkit.
     */
    public CaptureTransactionProcess(Provider provider, ProcessTracker processTracker, TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        this.provider = provider;
        this.processTracker = processTracker;
        this.transactionParameters = transactionParameters;
        if (this.transactionParameters.getReferencedTransactionIdentifier() == null) {
            throw new IllegalArgumentException("Capture transaction process requires TransactionParameters with a referenced transaction.");
        }

        if (this.provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        EventDispatcher eventDispatcher = ((DefaultProvider)this.provider).getPlatformToolkit().getEventDispatcher();
        // The notifier is built here rather than in start() so that INITIALIZED can be posted and
        // getDetails() answered before the process starts.
        notifier = new TransactionProcessStatusPoster("CaptureTransactionProcess", this, eventDispatcher, listener);
        notifier.postLocalizedStatus(TransactionProcessDetailsStateDetails.INITIALIZED, false);
    }

    public void start() {
        // Clearing earlier transaction-provider measurements first means the data persisted in
        // finish() covers only this capture.
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction capture using process CaptureTransactionProcess");
        processTracker.incrementNonCardProcessOngoing();
        // The listener is registered before captureTransaction is called so that a result
        // delivered during that call is not missed.
        provider.addCaptureTransactionListener(captureListener);
        notifier.postLocalizedStatus(TransactionProcessDetailsStateDetails.PROCESSING, false);
        provider.captureTransaction(transactionParameters);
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
        return notifier.getProcessDetails();
    }

    /**
     * Capture has no abort path; requestAbort below also always refuses.
     */
    @Override
    public boolean canBeAborted() {
        return false;
    }

    @Override
    public boolean requestAbort() {
        return false;
    }
    
    @Override
    public void removeTransactionProcessListener() {
        notifier.setListener(null);
    }
    
    @Override
    public void setTransactionProcessListener(TransactionProcessListener transactionProcessListener) {
        notifier.setListener(transactionProcessListener);
    }

    private CaptureTransactionListener captureListener = new CaptureTransactionListener() {

        @Override
        public void onCaptureTransactionFailure(TransactionParameters parameters, MposError mposError) {
            // Provider listeners receive results for every capture, so only the result whose
            // parameters equal this process's parameters is acted on.
            if (transactionParameters.equals(parameters)) {
                // The server-failure check decides whether the posted error is marked as
                // retriable.
                boolean retriableError = BidirectionalMap.isServerFailure(mposError);
                notifier.postError(mposError, false, retriableError);
                finish();
            }
        }

        @Override
        public void onCaptureTransactionApproved(TransactionParameters parameters, Transaction transaction) {
            if (transactionParameters.equals(parameters)) {
                // Stored before finish() so that its profiler message includes the status and
                // getTransaction() returns the approved transaction.
                CaptureTransactionProcess.this.transaction = transaction;

                notifier.setTransaction(transaction);
                notifier.postLocalizedState(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED, false);

                finish();
            }
        }

    };

}
