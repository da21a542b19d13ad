/*
 * Maps an abort reason onto a transaction by setting its status and status-details code, and
 * changes nothing but the transaction passed in.
 */
package io.mpos.transactions.helper;

import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

/**
 * Sets the transaction status and status details code that match an abort reason.
 */
public final class AbortReasonHandler {

    /**
     * Only the three listed reasons are handled; any reason not listed leaves the transaction
     * untouched. A null reason throws NullPointerException from the enum switch. A merchant abort
     * becomes ABORTED, while both accessory reasons become ERROR, each with its own detail code.
     */
    public static void applyAbortReason(AbortReason abortReason, DefaultTransaction transaction) {
        switch (abortReason) {
            case MERCHANT_ABORTED:
                transaction.setStatus(TransactionStatus.ABORTED);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                break;
            case ACCESSORY_ERROR:
                transaction.setStatus(TransactionStatus.ERROR);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
                break;
            case ACCESSORY_NOT_WHITELISTED:
                transaction.setStatus(TransactionStatus.ERROR);
                transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT);
                break;
        }
    }

}
