/*
 * Runs a refund of an earlier transaction as a one-shot process that uses no accessory. The
 * constructor requires parameters that reference a transaction and a provider. It builds a
 * TransactionProcessController that reports state to the caller's listener through the platform
 * event dispatcher. start() opens a profiler measurement, marks a non-card process as ongoing on
 * the shared ProcessTracker, registers refundListener with the provider and issues the refund. A
 * matching approval or failure callback records the outcome and calls finish(), which closes the
 * measurement, completes the controller and undoes the registration.
 */
package io.mpos.process;

import android.graphics.Bitmap;

import io.mpos.accessories.Accessory;
import io.mpos.cache.ErrorClassifier;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.notify.TransactionProcessController;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class RefundTransactionProcess implements StartableTransactionProcess {

    /**
     * Shared tracker whose non-card flag is set in start() and cleared in unregisterListeners().
     */
    private ProcessTracker processTracker;
    private TransactionParameters parameters;

    private Provider provider;
    /**
     * Stays null until a matching approval arrives, so getTransaction() returns null before that
     * and after a failure.
     */
    private Transaction transaction;

    private TransactionProcessController detailsNotifier;
    private Profiler profiler = Profiler.getInstance();


    public RefundTransactionProcess(Provider provider, ProcessTracker processTracker,
            TransactionParameters parameters, BasicTransactionProcessListener listener) {
        this.processTracker = processTracker;
        this.parameters = parameters;

        // The approval callback compares this identifier with the returned transaction's
        // identifier, so it must be present before the process can run.
        if (this.parameters.getReferencedTransactionIdentifier() == null) {
            throw new IllegalArgumentException("Refund transaction process requires " +
                    "TransactionParameters with a referenced transaction.");
        }

        this.provider = provider;
        if (this.provider == null) {
            throw new IllegalStateException("No provider to work with. You have to create a " +
                    "TransactionProvider first.");
        }

        // The provider must be a DefaultProvider, because the cast is needed to reach its platform
        // toolkit and event dispatcher.
        final EventDispatcher eventDispatcher = ((DefaultProvider)this.provider).getPlatformToolkit().getEventDispatcher();
        detailsNotifier = new TransactionProcessController("CaptureTransactionProcess", this, eventDispatcher, listener);
        // Callers see INITIALIZED from construction until start() moves the process to PROCESSING.
        detailsNotifier.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZED);
    }

    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund using process RefundTransactionProcess");
        processTracker.setNonCardProcessOngoing(true);
        // The listener is registered before refund() sends the request, so a result reported
        // during or after refundTransaction reaches refundListener.
        provider.addTransactionRefundListener(refundListener);
        refund();
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        // A refund has no signature, identity, application or credit/debit steps, so each of these
        // continue methods throws MposRuntimeException with PARAMETER_INVALID.
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignatureOnReceipt() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(byte[] signature, boolean onPaperReceipt) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(Bitmap signatureImage, boolean onPaperReceipt) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerIdentityVerified() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithSelectedApplication() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithCredit() should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithDebit() should not be called in RefundTransactionProcess.");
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
        return detailsNotifier.getDetails();
    }

    @Override
    public boolean canBeAborted() {
        // The refund cannot be aborted, and requestAbort() returns false without changing any
        // state.
        return false;
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    @Override
    public void removeTransactionProcessListener() {
        // After this call, state changes are still tracked in the controller but are not delivered
        // to any listener.
        detailsNotifier.setListener((TransactionProcessListener) null);
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        detailsNotifier.setListener(listener);
    }


    //------------------------------------------------------------
    // Internal part
    //------------------------------------------------------------

    private void refund() {
        detailsNotifier.updateStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);
        provider.refundTransaction(this.parameters);
    }

    /**
     * Receives the provider's refund results. Each callback acts only on results that belong to
     * this process. Approvals are matched by the referenced identifier and failures by equality of
     * the parameters object.
     */
    private RefundTransactionListener refundListener = new RefundTransactionListener() {
        @Override
        public void onRefundTransactionApproved(Transaction transaction) {
            // An approval for any other transaction identifier is ignored, and the process keeps
            // waiting.
            if (parameters.getReferencedTransactionIdentifier().equals(transaction.getIdentifier())) {
                RefundTransactionProcess.this.transaction = transaction;
                detailsNotifier.setTransaction(transaction);
                detailsNotifier.updateStateWithPrompt(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED);
                finish();
            }
        }

        @Override
        public void onRefundTransactionDeclined(Transaction transaction) {

        }

        @Override
        public void onRefundTransactionFailure(TransactionParameters parameters, MposError error, Transaction transaction) {
            if (RefundTransactionProcess.this.parameters.equals(parameters)) {
                // The error goes to the controller together with the classifier's verdict on
                // whether it counts as a recoverable server error.
                boolean hasRecoverabilityInformation = ErrorClassifier.isRecoverableServerError(error);
                detailsNotifier.setError(error, hasRecoverabilityInformation);
                finish();
            }
        }
    };

    /**
     * The profiler message includes the transaction status only when an approval set the
     * transaction. The failure path logs "completed without transaction". The measurement is
     * persisted before the controller completes, and the provider listener and the non-card flag
     * are released last.
     */
    protected void finish() {
        if (this.transaction != null) {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed transaction with result " + this.transaction.getStatus());
        } else {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed without transaction");
        }
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        detailsNotifier.complete();
    	unregisterListeners();
    }

    private void unregisterListeners() {
        provider.removeTransactionRefundListener(refundListener);
        processTracker.setNonCardProcessOngoing(false);
    }

}
