package io.mpos.processes;

import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.Transaction;

/**
 * Rules on what a transaction needs beyond its payment.
 */
public final class TransactionSupportHelper {

    private TransactionSupportHelper() {
    }

    /**
     * Address and card code verification results belong to manually entered cards only, since
     * only then are address and card code given.
     */
    public static boolean requiresVerification(Transaction transaction) {
        return transaction.getPaymentDetails() != null
                && transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MANUAL;
    }
}
