package io.mpos.processes;

import io.mpos.shared.util.Pair;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.TransactionStatus;

/**
 * The process state and state details that report a transaction's status.
 */
public final class StatusMapper {

    private StatusMapper() {
    }

    /**
     * Final statuses give their own state; a status that is not final yet gives PROCESSING.
     */
    public static Pair<TransactionProcessDetailsState, TransactionProcessDetailsStateDetails> map(TransactionStatus status) {
        switch (status) {
            case APPROVED:
                return new Pair<>(TransactionProcessDetailsState.APPROVED, TransactionProcessDetailsStateDetails.APPROVED);
            case ACCEPTED:
                return new Pair<>(TransactionProcessDetailsState.ACCEPTED, TransactionProcessDetailsStateDetails.ACCEPTED);
            case DECLINED:
                return new Pair<>(TransactionProcessDetailsState.DECLINED, TransactionProcessDetailsStateDetails.DECLINED);
            case ABORTED:
                return new Pair<>(TransactionProcessDetailsState.ABORTED, TransactionProcessDetailsStateDetails.ABORTED);
            case ERROR:
                return new Pair<>(TransactionProcessDetailsState.FAILED, TransactionProcessDetailsStateDetails.FAILED);
            case INCONCLUSIVE:
                return new Pair<>(TransactionProcessDetailsState.INCONCLUSIVE, TransactionProcessDetailsStateDetails.INCONCLUSIVE);
            default:
                return new Pair<>(TransactionProcessDetailsState.PROCESSING, TransactionProcessDetailsStateDetails.PROCESSING);
        }
    }
}
