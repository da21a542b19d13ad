/*
 * Translates a transaction status into the pair of process state and state details that reports
 * it. Each listed status gets its own pair, and the class keeps no state.
 */
package io.mpos.processes;

import io.mpos.shared.util.Pair;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.TransactionStatus;

/**
 * The process state and state details that report a transaction's status.
 */
public final class StatusMapper {

    /**
     * The private constructor stops the class from being instantiated, so it is used only through
     * its static method.
     */
    private StatusMapper() {
    }

    /**
     * Final statuses give their own state; a status that is not final yet gives PROCESSING.
     */
    public static Pair<TransactionProcessDetailsState, TransactionProcessDetailsStateDetails> map(TransactionStatus status) {
        // A null status makes the switch throw a NullPointerException before any case is checked.
        switch (status) {
            case APPROVED:
                return Pair.create(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED);
            case ACCEPTED:
                return Pair.create(TransactionProcessDetailsState.ACCEPTED, TransactionProcessDetailsStateDetails.ACCEPTED);
            case DECLINED:
                return Pair.create(TransactionProcessDetailsState.DECLINED, TransactionProcessDetailsStateDetails.DECLINED);
            case ABORTED:
                return Pair.create(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);
            // ERROR is the only status whose reported name differs: both halves of the pair become
            // FAILED.
            case ERROR:
                return Pair.create(TransactionProcessDetailsState.FAILED, TransactionProcessDetailsStateDetails.FAILED);
            case INCONCLUSIVE:
                return Pair.create(TransactionProcessDetailsState.INCONCLUSIVE, TransactionProcessDetailsStateDetails.INCONCLUSIVE);
            // Every enum constant not listed above falls through to PROCESSING.
            default:
                return Pair.create(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING);
        }
    }
}
