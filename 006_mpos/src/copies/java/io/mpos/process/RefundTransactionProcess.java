/*
 * Runs a refund of an earlier transaction through the provider and reports its progress to a
 * transaction process listener. The constructor checks the parameters and posts INITIALIZED.
 * start() begins profiling, counts one non-card process as ongoing, registers refundListener and
 * sends either an online or an offline refund, depending on mode. The provider answers through
 * refundListener. A failure is matched to this process by equal parameters, and an approval by the
 * referenced transaction identifier. Either match calls finish(), which ends profiling, reports
 * completion, unregisters the listener and decrements the ongoing count, so start() and one
 * matching callback must come in that order.
 */
package io.mpos.process;

import io.mpos.processes.ProcessStateMapper;
import io.mpos.processes.TransactionTypeResolver;
import io.mpos.processes.TransactionProcessStateNotifier;
import io.mpos.network.ErrorStatusMapper;
import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.parameters.TransactionParameters;

public class RefundTransactionProcess
        extends
            AbstractUnsupportedProcess {

    private TransactionParameters parameters;
    private DefaultProvider provider;
    private ProcessTracker processTracker;
    private TransactionProcessStateNotifier detailsTracker;
    private Transaction transaction;
    private Profiler profiler = Profiler.getInstance();
    private TransactionMode mode;

    public RefundTransactionProcess(Provider provider,
                                   TransactionMode mode,
                                   ProcessTracker processTracker,
                                   TransactionParameters parameters,
                                   BasicTransactionProcessListener listener) {
        this.mode = mode;
        this.processTracker = processTracker;
        this.parameters = parameters;
        // The referenced identifier must be present, because the approval callback calls equals on
        // it to recognise its own refund.
        if (this.parameters.getReferencedTransactionIdentifier() == null) {
            throw new IllegalArgumentException("Refund transaction process requires TransactionParameters with a referenced transaction.");
        }

        // The cast comes before the null check. A null provider passes the cast and reaches the
        // IllegalStateException, while a provider that is not a DefaultProvider fails here with a
        // ClassCastException.
        this.provider = (DefaultProvider) provider;

        if (this.provider == null) {
            throw new IllegalStateException("No provider to work with. You have to create a TransactionProvider first.");
        }

        EventDispatcher eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();
        detailsTracker = new TransactionProcessStateNotifier("CaptureTransactionProcess", this, eventDispatcher, listener);
        // Posted during construction, so only the listener passed to the constructor can receive
        // INITIALIZED.
        detailsTracker.postDetailsWithType(TransactionProcessDetailsStateDetails.INITIALIZED, TransactionType.REFUND);
    }

    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, mode);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund using process RefundTransactionProcess");

        // Paired with the decrement in removeRefundListener, which runs only from finish().
        processTracker.incrementNonCardProcessOngoing();
        // The listener is registered before the request is sent, so a result delivered while
        // refundTransaction is still running is not missed.
        provider.addTransactionRefundListener(refundListener);

        sendRefund();
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public Accessory getAccessory() {
        // A refund goes through the provider alone and uses no card reader.
        return null;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return detailsTracker.getDetails();
    }

    @Override
    public boolean canBeAborted() {
        // The request is already with the provider, and this process offers no way to withdraw it.
        return false;
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    @Override
    public void removeTransactionProcessListener() {
        // Casting null selects the setListener overload that takes a TransactionProcessListener.
        this.detailsTracker.setListener((TransactionProcessListener) null);
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        this.detailsTracker.setListener(listener);
    }

    private void sendRefund() {
        // At this point transaction is still null, so resolveWorkflow can only take the workflow
        // from the parameters.
        detailsTracker.postLocalizedState(ProcessStateMapper.transactionStateFor(TransactionProcessDetailsStateDetails.PROCESSING), TransactionProcessDetailsStateDetails.PROCESSING, TransactionType.REFUND, resolveWorkflow());

        if (mode == TransactionMode.ONLINE) {
            provider.refundTransaction(parameters);
        } else {
            provider.refundTransactionOffline(parameters);
        }
    }

    /**
     * The listener is registered on the provider, so it can hear about other refunds too. Each
     * callback therefore checks that the event belongs to this process before acting.
     */
    private RefundTransactionListener refundListener = new RefundTransactionListener() {

        @Override
        public void onRefundTransactionFailure(TransactionParameters parameters, MposError error, Transaction transaction) {
            if (RefundTransactionProcess.this.parameters.equals(parameters)) {
                // A server-side failure leaves the refund's outcome unknown, so the error is
                // posted as inconclusive.
                boolean inconclusive = ErrorStatusMapper.isServerFailure(error);

                detailsTracker.postErrorWithWorkflow(error, inconclusive, TransactionTypeResolver.resolve(RefundTransactionProcess.this.parameters), resolveWorkflow());
                finish();
            }
        }

        @Override
        public void onRefundTransactionDeclined(Transaction declinedTransation) {
        }

        @Override
        public void onRefundTransactionApproved(Transaction approvedTransaction) {
            // The approved transaction is accepted only when its identifier equals the identifier
            // referenced in this process's parameters.
            if (RefundTransactionProcess.this.parameters.getReferencedTransactionIdentifier().equals(approvedTransaction.getIdentifier())) {
                transaction = approvedTransaction;
                TransactionProcessDetailsState state = TransactionProcessDetailsState.APPROVED;
                TransactionProcessDetailsStateDetails details = TransactionProcessDetailsStateDetails.APPROVED;
                // A transaction approved in offline mode is reported as ACCEPTED instead of
                // APPROVED.
                if (approvedTransaction.getMode() == TransactionMode.OFFLINE) {
                    state = TransactionProcessDetailsState.ACCEPTED;
                    details = TransactionProcessDetailsStateDetails.ACCEPTED;
                }
                // The field is assigned first, so resolveWorkflow below prefers the approved
                // transaction's workflow. The notifier also gets the transaction before the state
                // is posted.
                detailsTracker.setTransaction(approvedTransaction);
                detailsTracker.postLocalizedState(state, details, TransactionType.REFUND, resolveWorkflow());
                finish();
            }
        }
    };

    protected void finish() {
        // transaction is set only by an approval, so a failure always logs "completed without
        // transaction".
        if (transaction != null) {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed transaction with result " + transaction.getStatus());
        } else {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed without transaction");
        }

        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        // Completion is reported before the listener is unregistered and the ongoing count is
        // decremented.
        detailsTracker.notifyCompleted();
        removeRefundListener();
    }

    private void removeRefundListener() {
        provider.removeTransactionRefundListener(refundListener);
        processTracker.decrementNonCardProcessOngoing();
    }

    // the transaction's workflow wins over the one requested in the parameters
    private TransactionWorkflowType resolveWorkflow() {
        // When neither the transaction nor the parameters carry a workflow, the result is null.
        TransactionWorkflowType workflow = null;
        if (transaction != null && transaction instanceof DefaultTransaction) {
            if (((DefaultTransaction) transaction).getWorkflow() != null) {
                return ((DefaultTransaction) transaction).getWorkflow();
            }
        }

        if (parameters != null) {
            if (parameters.getWorkflow() != null) {
                return parameters.getWorkflow();
            }
        }
        return workflow;
    }
}
