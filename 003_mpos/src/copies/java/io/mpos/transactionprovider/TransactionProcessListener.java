/*
 * Extends BasicTransactionProcessListener with three callbacks that give the caller the
 * TransactionProcess, the transaction and, for application selection, the candidate list, so the
 * caller can answer through the matching continueWith method.
 */
package io.mpos.transactionprovider;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

import java.util.List;

public interface TransactionProcessListener extends BasicTransactionProcessListener {

    void onCustomerSignatureRequired(TransactionProcess process, Transaction transaction);

    void onCustomerVerificationRequired(TransactionProcess process, Transaction transaction);

    void onApplicationSelectionRequired(TransactionProcess process, Transaction transaction, List<ApplicationInformation> applicationInformations);
}
