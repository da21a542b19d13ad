package io.mpos.transactions.workflow;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.EnumSet;

/**
 * Turns the processor's external-route result into the fragment's outcome notifications, with the
 * same status mapping as the internal route.
 */
final class ExecuteExternalRouteCallback implements TransactionResultCallback {

    private ExecuteTransactionFragment mmFragment;

    ExecuteExternalRouteCallback(ExecuteTransactionFragment fragment) {
        this.mmFragment = fragment;
    }

    @Override
    public final void success(Transaction transaction) {
        // Closes the measurement begun in ExecuteTransactionFragment.execute.
        mmFragment.getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "returning pending with transaction status '" + mmFragment.transaction.getStatus() + "'");

        Log.d("ExecuteTransactionPaymentWorkflowFragment", "after authorization, old transaction status: " + mmFragment.transaction.getStatus() + ", " + mmFragment.transaction.getStatusDetails().getCode());
        Log.d("ExecuteTransactionPaymentWorkflowFragment", "after authorization, returned transaction status: " + transaction.getStatus() + ", " + transaction.getStatusDetails().getCode());

        // Captured before merging, because the replacement branch needs the schemes that were
        // supported before the server result was applied.
        EnumSet supportedDccSchemes = ((DefaultDccDetails)mmFragment.transaction.getDccDetails()).getSupportedSchemes();
        // The status checks that follow read the merged local transaction.
        mmFragment.transaction.mergeWithTransaction(transaction);
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) mmFragment.transaction.getPaymentDetails());
        // The ARPC is applied to the transaction before any outcome notification.
        PaymentWorkflowHelper.applyIccTags(wrapper.getDataArpc(), mmFragment.transaction);

        // ACCEPTED counts as approved only for OFFLINE mode. Otherwise it ends in the
        // invalid-response failure.
        if (TransactionStatus.ACCEPTED == mmFragment.transaction.getStatus() && mmFragment.transaction.getMode() == TransactionMode.OFFLINE) {
            mmFragment.notifyApproved();
        } else if (TransactionStatus.APPROVED == mmFragment.transaction.getStatus() && TransactionExecuteRoute.EXTERNAL == TransactionExecuteRoute.INTERNAL) {
            mmFragment.notifyApproved();
        } else if (TransactionStatus.PENDING == mmFragment.transaction.getStatus()) {
            mmFragment.notifyPending();
        } else if (TransactionStatus.DECLINED == mmFragment.transaction.getStatus()) {
            mmFragment.notifyDeclined();
        } else if (TransactionStatus.INITIALIZED == mmFragment.transaction.getStatus() && TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT == mmFragment.transaction.getStatusDetails().getCode()) {

            // Replacement result: rebuild DCC details, give the previous transaction the accessory
            // and mark this one REPLACEMENT, then notifyReplaced.
            DefaultDccDetails dccDetails = DefaultDccDetails.fromSupportedSchemes(supportedDccSchemes);
            mmFragment.transaction.setDccDetails(dccDetails);
            mmFragment.transaction.getPreviousTransaction().setAccessory(mmFragment.transaction.getAccessory());
            mmFragment.transaction.getFlags().setTransactionGeneration(TransactionFlags.TransactionGeneration.REPLACEMENT);
            mmFragment.notifyReplaced(mmFragment.transaction, mmFragment.transaction.getPreviousTransaction());
        }  else if (TransactionStatus.ERROR == mmFragment.transaction.getStatus()) {
            // Only processor connection errors map to unable-to-go-online. Other ERROR codes fail
            // with SERVER_ERROR.
            boolean unableToGoOnline = mmFragment.transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_ERROR
                    || mmFragment.transaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_NO_RESPONSE;
            if (unableToGoOnline) {
                mmFragment.notifyUnableToGoOnline(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Processing gateway was not able to contact the issuer for online authorization"));
            } else {
                mmFragment.notifyFailure(new DefaultMposError(ErrorType.SERVER_ERROR, "server returned with a transaction handling error while executing the transaction"));
            }
        } else {
            // Every unmatched status is reported as SERVER_INVALID_RESPONSE.
            mmFragment.notifyFailure(new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "server incorrectly returned state " + mmFragment.transaction.getStatus() + " during execute"));
        }
    }

    @Override
    public final void failure(Transaction transaction, MposError error) {
        mmFragment.getProfiler().endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_EXECUTE, "execute failed with error :" + error.toString());
        // The merge happens even on failure, so the local transaction reflects the returned state.
        mmFragment.transaction.mergeWithTransaction(transaction);
        // Server unreachable leads to notifyUnableToGoOnline. Every other error leads to
        // notifyFailure.
        if (BidirectionalMap.isServerUnreachable(error)) {
            mmFragment.notifyUnableToGoOnline(error);
        } else {
            mmFragment.notifyFailure(error);
        }
    }

}
