/*
 * Builds status text for transaction processing on the device and passes it to the Profiler under
 * the TRANSACTION_PROCESSING_ON_DEVICE category. reportBegin opens that measurement, and the
 * reportEnd and reportEndWithError overloads close it, either with prepared text or with text
 * built from an action label and the transaction's status.
 */
package io.mpos.shared.accessories;

import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

public class ProcessingOnDeviceMeasurement {

    /**
     * Action labels passed as the action argument of constructInformation and the reportEnd
     * overloads.
     */
    public static final String ALTERNATIVE_CARD = "alternative card";
    public static final String APPROVED = "approved";
    public static final String DECLINED = "declined";
    public static final String FAILED = "failed";
    public static final String ONLINE_AUTHORIZATION = "online auth";
    public static final String CANCELED = "cancel";
    public static final String EVALUATE_CARD = "evaluate card";
    public static final String CARD_NOT_SUPPORTED = "card not supported";

    public static final String BEGIN_MEASUREMENT_INFORMATION = "starting tx on device";

    /**
     * Only static members, so instances are never created.
     */
    private ProcessingOnDeviceMeasurement() {

    }

    /**
     * Checks the transaction first, so a null transaction or status throws
     * IllegalArgumentException; the status is formatted as is, not lowercased.
     */
    public static String informationFromEmvError(DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType errorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        checkTransactionStatus(transaction);
        return String.format("returning emv error with status '%s', '%s', '%s'", transaction.getStatus(), errorType, fallbackStatus);
    }

    public static String constructInformation(String action, Transaction transaction) {
        checkTransactionStatus(transaction);

        return constructInformation(action, transaction.getStatus());
    }

    /**
     * For action APPROVED and a status whose toString() is "APPROVED", the result is "returning
     * approved, with status 'approved'". This overload does no null check, so a null status throws
     * NullPointerException.
     */
    public static String constructInformation(String action, TransactionStatus transactionStatus) {
        return String.format("returning %s, with status '%s'", action, transactionStatus.toString().toLowerCase());
    }

    public static void reportBegin(Profiler profiler) {
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, BEGIN_MEASUREMENT_INFORMATION);
    }

    public static void reportEnd(Profiler profiler, String information) {
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, information);
    }

    /**
     * constructInformation runs before endMeasurement, so a null transaction or status throws
     * before the profiler is called.
     */
    public static void reportEnd(Profiler profiler, String action, Transaction transaction) {
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, constructInformation(action, transaction));
    }

    public static void reportEndWithError(Profiler profiler, String information) {
        profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, information);
    }

    public static void reportEndWithError(Profiler profiler, String action, Transaction transaction) {
        profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_ON_DEVICE, constructInformation(action, transaction));
    }

    /**
     * Precondition shared by the Transaction-taking methods: both the transaction and its status
     * must be non-null.
     */
    private static void checkTransactionStatus(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction cannot be null");
        }

        if (transaction.getStatus() == null) {
            throw new IllegalArgumentException("Transaction status cannot be null");
        }
    }
}
