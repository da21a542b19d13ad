/*
 * Captures an existing transaction, identified by the referenced identifier in the parameters,
 * through the provider. It reports each step to a listener through a TransactionProcessController.
 * The constructor validates its inputs and reports INITIALIZED. start() opens a profiler
 * measurement, marks a non-card process as ongoing, registers captureListener and asks the
 * provider to capture. The provider answers through captureListener, which records the outcome on
 * the controller and calls finish(). finish() closes the measurement, completes the controller,
 * removes the listener and clears the ongoing flag. Card-related continuation hooks do not apply
 * and throw.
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
import io.mpos.provider.listener.CaptureTransactionListener;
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

public class CaptureTransactionProcess implements StartableTransactionProcess {

    /**
     * Shared tracker. The non-card flag is set to true in start() and back to false in
     * unregisterListener(), so it stays true for the whole capture.
     */
    private final ProcessTracker processTracker;
    private Provider provider;
    private TransactionParameters parameters;
    private TransactionProcessController detailsReporter;
    /**
     * Stays null until onCaptureTransactionApproved assigns it. After a failure, getTransaction()
     * still returns null.
     */
    private Transaction transaction;
    private Profiler profiler = Profiler.getInstance();

    public CaptureTransactionProcess(Provider provider, ProcessTracker processTracker,
                                     TransactionParameters parameters,
                                     BasicTransactionProcessListener listener
    ) {
        this.provider = provider;
        this.processTracker = processTracker;
        this.parameters = parameters;

        // A capture needs a transaction to act on, so parameters without a referenced identifier
        // are rejected before any controller is created.
        if (this.parameters.getReferencedTransactionIdentifier() == null) {
            throw new IllegalArgumentException("Refund transaction process requires TransactionParameters with a referenced transaction.");
        }

        if (this.provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
        }

        // The cast requires the provider to be a DefaultProvider, otherwise a ClassCastException
        // is thrown. The dispatcher it yields is passed to the controller together with the
        // listener.
        EventDispatcher dispatcher = ((DefaultProvider) this.provider).getPlatformToolkit().getEventDispatcher();
        detailsReporter = new TransactionProcessController("CaptureTransactionProcess", this, dispatcher, listener);
        // Reporting INITIALIZED here means getDetails() already returns a state before start() is
        // called.
        detailsReporter.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZED);
    }

    @Override
    public void start() {
        // Resetting before beginning ties this measurement to the run that finish() ends and
        // persists.
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
                "starting transaction capture using process CaptureTransactionProcess"
        );
        // The listener is registered before the capture request. A result reported while
        // captureTransaction is still running therefore reaches captureListener.
        processTracker.setNonCardProcessOngoing(true);
        provider.addCaptureTransactionListener(captureListener);
        startCapture();
    }

    /**
     * A capture has no card, signature, identity or application step. Each continuation hook below
     * throws MposRuntimeException with PARAMETER_INVALID.
     */
    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignatureOnReceipt() should not be called in CaptureTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(byte[] signatureImage, boolean persistSignature) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in CaptureTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(Bitmap bitmap, boolean persistSignature) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in CaptureTransactionProcess.");
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean isValid) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerIdentityVerified() should not be called in CaptureTransactionProcess.");
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation application) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithSelectedApplication() should not be called in CaptureTransactionProcess.");    }

    @Override public void continueCreditDebitSelectionWithCredit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithCredit() should not be called in CaptureTransactionProcess.");
    }

    @Override public void continueCreditDebitSelectionWithDebit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithDebit() should not be called in CaptureTransactionProcess.");
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * No accessory is involved in a capture.
     */
    @Override
    public Accessory getAccessory() {
        return null;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return detailsReporter.getDetails();
    }

    /**
     * Capturing cannot be aborted. requestAbort() never changes any state and always reports
     * false.
     */
    @Override
    public boolean canBeAborted() {
        return false;
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    /**
     * Only the controller's listener is cleared. The controller keeps its details, so getDetails()
     * still works afterwards.
     */
    @Override
    public void removeTransactionProcessListener() {
        detailsReporter.setListener(null);
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        detailsReporter.setListener(listener);
    }

    /**
     * PROCESSING is reported before the request, so a listener sees it before the approval or
     * failure state.
     */
    private void startCapture() {
        detailsReporter.updateStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);
        provider.captureTransaction(parameters);
    }

    /**
     * The provider notifies every registered capture listener. Both callbacks therefore check that
     * the result belongs to this process's parameters.
     */
    private CaptureTransactionListener captureListener = new CaptureTransactionListener() {
        @Override
        public void onCaptureTransactionApproved(TransactionParameters originalTransactionParameters, Transaction iTransactionResult) {
            // Results for other parameters are ignored and leave this process running. Matching
            // uses TransactionParameters.equals.
            if (parameters.equals(originalTransactionParameters)) {
                transaction = iTransactionResult;
                // The transaction is handed to the controller before APPROVED is reported, so a
                // listener reacting to APPROVED can read it.
                detailsReporter.setTransaction(iTransactionResult);
                detailsReporter.updateStateWithPrompt(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED);
                finish();
            }
        }

        @Override
        public void onCaptureTransactionFailure(TransactionParameters originalTransactionParameters, MposError mposError) {
            if (parameters.equals(originalTransactionParameters)) {
                // ErrorClassifier decides whether the server error counts as recoverable, and that
                // flag goes to the controller with the error. The transaction stays null.
                boolean isRecoverable = ErrorClassifier.isRecoverableServerError(mposError);
                detailsReporter.setError(mposError, isRecoverable);
                finish();
            }
        }
    };

    protected void finish() {
        // An approved capture produces, for example, "completed transaction with result : "
        // followed by the status. A failed capture yields "completed without transaction".
        String message = transaction != null ? "completed transaction with result : " + transaction.getStatus() : "completed without transaction";
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, message);
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        // The controller is completed first. Only then is the listener removed and the ongoing
        // flag cleared.
        detailsReporter.complete();
        unregisterListener();
    }

    private void unregisterListener() {
        provider.removeCaptureTransactionListener(captureListener);
        processTracker.setNonCardProcessOngoing(false);
    }
}
