/*
 * Runs a refund of an earlier transaction through the shared provider and reports its progress
 * through a ProcessDetailsTracker. The constructor checks for a referenced transaction identifier
 * and a shared provider, then marks the process INITIALIZED. start() begins a profiler
 * measurement, registers refundListener and sends the refund request. Only provider callbacks that
 * match this refund are taken: approvals and declines by transaction identifier, failures by equal
 * parameters. A matched callback records the result and calls finishProcess, which closes the
 * measurement, releases the tracker and unregisters the listener. Every continue… method throws
 * PARAMETER_INVALID, and abort requests always return false.
 */
package io.mpos.cardpresent;

import android.graphics.Bitmap;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

import io.mpos.internal.process.details.ProcessDetailsTracker;

public class RefundTransactionProcess implements StartableTransactionProcess {
    private Profiler profiler = Profiler.getInstance();
    /**
     * Read once, when the object is built; it stays null unless a TransactionProvider has already
     * published a shared provider, and in that case the constructor throws.
     */
    private Provider provider = MposHelper.getSharedProvider();
    private TransactionParameters parameters;
    /**
     * Stays null until a matched approval or decline arrives, so getTransaction returns null
     * before that and after a failure.
     */
    private Transaction transaction;
    private ProcessDetailsTracker processDetails;

    public RefundTransactionProcess(TransactionParameters parameters, BasicTransactionProcessListener listener) {
        this.parameters = parameters;

        // Each approval and decline is matched by calling equals on this identifier, so a null
        // here would break every callback later; rejecting it now fails at construction instead.
        if (this.parameters.getReferencedTransactionIdentifier() == null) {
            throw new IllegalArgumentException("Refund transaction process requires TransactionParameters " +
                    "with a referenced transaction.");
        }

        if (provider == null) {
            throw new IllegalStateException("No provider to work with. You have to create a TransactionProvider first.");
        }

        // The cast relies on the shared provider being a DefaultProvider, which is what
        // TransactionProviderImpl publishes; any other Provider type would throw
        // ClassCastException here.
        EventDispatcher eventDispatcher = ((DefaultProvider)provider).getPlatformToolkit().getEventDispatcher();
        processDetails = new ProcessDetailsTracker("CaptureTransactionProcess", this, eventDispatcher, listener);
        processDetails.setStateDetails(TransactionProcessDetailsStateDetails.INITIALIZED);
    }

    @Override
    public void start() {
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund using process RefundTransactionProcess");

        // The listener is registered before the request is sent, so any result the provider
        // reports for it finds the listener in place.
        provider.addTransactionRefundListener(refundListener);

        startRefund();
    }

    @Override
    public void continueWithCustomerSignatureOnReceipt() {
        // Refunds take no signature, identity check, application choice or credit/debit choice, so
        // each of these callbacks throws instead of being ignored.
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignatureOnReceipt() " +
                "should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(byte[] customerSignature, boolean onReceipt) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() " +
                "should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithCustomerSignature(Bitmap customerSignature, boolean onReceipt) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() " +
                "should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithCustomerIdentityVerified(boolean verified) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerIdentityVerified() " +
                "should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithSelectedApplication() " +
                "should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueCreditDebitSelectionWithCredit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithCredit() " +
                "should not be called in RefundTransactionProcess.");
    }

    @Override
    public void continueCreditDebitSelectionWithDebit() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithDebit() " +
                "should not be called in RefundTransactionProcess.");
    }

    @Override
    public Transaction getTransaction() {
        return transaction;
    }

    @Override
    public Accessory getAccessory() {
        // A refund goes through the provider alone and uses no card reader, so there is never an
        // accessory to return.
        return null;
    }

    @Override
    public TransactionProcessDetails getDetails() {
        return processDetails.getDetails();
    }

    @Override
    public boolean canBeAborted() {
        // This and requestAbort both return false without side effects, so callers cannot stop a
        // refund once it has started.
        return false;
    }

    @Override
    public boolean requestAbort() {
        return false;
    }

    @Override
    public void removeTransactionProcessListener() {
        // Clears the listener by handing the tracker null; the cast fixes the parameter type of
        // the null argument.
        processDetails.setTransactionProcessListener((TransactionProcessListener) null);
    }

    @Override
    public void setTransactionProcessListener(TransactionProcessListener listener) {
        processDetails.setTransactionProcessListener(listener);
    }

    private void startRefund() {
        // PROCESSING is set before the request goes out, so details read while the request is in
        // flight already show it.
        processDetails.setStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);

        provider.refundTransaction(parameters);
    }

    /**
     * The provider may report results for other refunds too, so each callback filters before
     * touching this process's state.
     */
    private RefundTransactionListener refundListener = new RefundTransactionListener() {
        @Override
        public void onRefundTransactionApproved(Transaction transactionReceived) {
            // With referenced identifier "R1", a received transaction with identifier "R1"
            // completes the process; any other identifier is ignored and the listener stays
            // registered.
            if (parameters.getReferencedTransactionIdentifier().equals(transactionReceived.getIdentifier())) {
                transaction = transactionReceived;
                processDetails.setTransaction(transaction);
                processDetails.updateState(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED);
                finishProcess();
            }
        }

        // Declines are matched the same way as approvals, then update state and finish the
        // process.
        @Override
        public void onRefundTransactionDeclined(Transaction transactionReceived) {
            if (parameters.getReferencedTransactionIdentifier().equals(transactionReceived.getIdentifier())) {
                transaction = transactionReceived;
                processDetails.setTransaction(transaction);
                processDetails.updateState(TransactionProcessDetailsState.DECLINED, TransactionProcessDetailsStateDetails.DECLINED);
                finishProcess();
            }
        }

        @Override
        public void onRefundTransactionFailure(TransactionParameters parametersReceived, MposError error, Transaction transactionReceived) {
            // A failure carries the parameters instead of a matched transaction, so it is matched
            // on them, and transaction stays null.
            if (parameters.equals(parametersReceived)) {
                processDetails.setError(error);
                finishProcess();
            }
        }
    };

    /**
     * Ends and persists the measurement begun in start(), releases the tracker, then unregisters
     * the listener. It runs once per matched approval, decline or failure.
     */
    protected void finishProcess() {
        if (transaction != null) {
            // For example, an approved refund logs "completed transaction with result " followed
            // by the transaction's status, while a failure takes the branch below.
            profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed transaction with result " + transaction.getStatus());
        } else {
            profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed without transaction");
        }
        profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        processDetails.release();

        // Removing the listener last means no further refund callbacks reach this process once it
        // has finished.
        unregisterRefundListener();
    }

    private void unregisterRefundListener() {
        provider.removeTransactionRefundListener(refundListener);
    }
}
