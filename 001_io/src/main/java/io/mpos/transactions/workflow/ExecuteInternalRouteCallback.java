/*
 * Turns the processor's answer for a locally processed execute into one outcome on
 * ExecuteTransactionFragment. On success it ends the execute measurement and merges the returned
 * transaction into the fragment's own. It then applies the ARPC ICC tags and chooses approved,
 * pending, declined, replaced, unable to go online or failure from the merged status. On failure
 * it merges what came back and reports either unable to go online or a plain failure.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.errors.ErrorType;
import io.mpos.shared.helper.Log;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.EnumSet;

final class ExecuteInternalRouteCallback implements TransactionResultCallback {

    private ExecuteTransactionFragment mmFragment;

    ExecuteInternalRouteCallback(ExecuteTransactionFragment mmFragment) {
        this.mmFragment = mmFragment;
    }

    @Override
    public final void success(Transaction transaction) {
        // The measurement ends before any branch runs, so every outcome below is reported with the
        // timing already closed. The logged status is the one from before the merge.
        mmFragment.getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "returning pending with transaction status '" + mmFragment.transaction.getStatus() + "'");

        Log.d("ExecuteTransactionPaymentWorkflowFragment", "after authorization, old transaction status: " + mmFragment.transaction.getStatus() + ", " + mmFragment.transaction.getStatusDetails().getCode());
        Log.d("ExecuteTransactionPaymentWorkflowFragment", "after authorization, returned transaction status: " + transaction.getStatus() + ", " + transaction.getStatusDetails().getCode());

        // Read before the merge, so the value from before it is kept for rebuilding DCC details in
        // the replacement branch below.
        EnumSet supportedDccSchemes = ((DefaultDccDetails)mmFragment.transaction.getDccDetails()).getSupportedSchemes();
        mmFragment.transaction.mergeWithTransaction(transaction);
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) mmFragment.transaction.getPaymentDetails());
        // Runs after the merge, so the tags come from the merged payment details.
        PaymentWorkflowHelper.applyIccTags(wrapper.getDataArpc(), mmFragment.transaction);

        // ACCEPTED counts as approved only in OFFLINE mode. ACCEPTED in any other mode matches
        // none of the later checks and ends as a SERVER_INVALID_RESPONSE failure.
        if (TransactionStatus.ACCEPTED == mmFragment.transaction.getStatus() && mmFragment.transaction.getMode() == TransactionMode.OFFLINE) {
            mmFragment.notifyApproved();
        } else if (TransactionStatus.APPROVED == mmFragment.transaction.getStatus() && TransactionExecuteRoute.INTERNAL == TransactionExecuteRoute.INTERNAL) {
            mmFragment.notifyApproved();
        } else if (TransactionStatus.PENDING == mmFragment.transaction.getStatus()) {
            mmFragment.notifyPending();
        } else if (TransactionStatus.DECLINED == mmFragment.transaction.getStatus()) {
            mmFragment.notifyDeclined();
        } else if (TransactionStatus.INITIALIZED == mmFragment.transaction.getStatus() && TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT == mmFragment.transaction.getStatusDetails().getCode()) {

            // INITIALIZED with INITIALIZED_WITH_REPLACEMENT marks this transaction as the
            // replacement of its previous one. DCC details are rebuilt from the schemes saved
            // before the merge, and the previous transaction gets this transaction's accessory.
            // The generation flag becomes REPLACEMENT, and both transactions go to notifyReplaced.
            // INITIALIZED with any other code falls to the final branch.
            DefaultDccDetails dccDetails = DefaultDccDetails.fromSupportedSchemes(supportedDccSchemes);
            mmFragment.transaction.setDccDetails(dccDetails);
            mmFragment.transaction.getPreviousTransaction().setAccessory(mmFragment.transaction.getAccessory());
            mmFragment.transaction.getFlags().setTransactionGeneration(TransactionFlags.TransactionGeneration.REPLACEMENT);
            mmFragment.notifyReplaced(mmFragment.transaction, mmFragment.transaction.getPreviousTransaction());
        } else if (TransactionStatus.ERROR == mmFragment.transaction.getStatus()) {
            // Only the two processor connection codes count as unable to go online. Every other
            // ERROR code becomes a SERVER_ERROR failure.
            boolean unableToGoOnline = mmFragment.transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_ERROR
                    || mmFragment.transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_NO_RESPONSE;
            if (unableToGoOnline) {
                mmFragment.notifyUnableToGoOnline(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Processing gateway was not able to contact the issuer for online authorization"));
            } else {
                mmFragment.notifyFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "server returned with a transaction handling error while executing the transaction"));
            }
        } else {
            // Reached for any status the branches above leave out, for example INITIALIZED without
            // the replacement code. The status is placed in the error message.
            mmFragment.notifyFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "server incorrectly returned state " + mmFragment.transaction.getStatus() + " during execute"));
        }
    }

    @Override
    public final void failure(Transaction transaction, MposError error) {
        mmFragment.getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "execute failed with error :" + error.toString());
        // The returned transaction is merged even on failure, so the fragment's transaction
        // carries whatever status came back before listeners hear of it.
        mmFragment.transaction.mergeWithTransaction(transaction);
        // Errors that the BidirectionalMap check treats as server unreachable take the
        // unable-to-go-online path instead of ending the workflow as a failure.
        if (BidirectionalMap.isServerUnreachable(error)) {
            mmFragment.notifyUnableToGoOnline(error);
        } else {
            mmFragment.notifyFailure(error);
        }
    }
}
