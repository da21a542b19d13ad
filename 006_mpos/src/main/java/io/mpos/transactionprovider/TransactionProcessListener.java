/*
 * Adds to the basic transaction process listener the callbacks for the points where a
 * TransactionProcess waits for input: customer signature, customer verification, application
 * choice and DCC choice. Each callback receives the process and the current transaction.
 */
package io.mpos.transactionprovider;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.DccInformation;
import io.mpos.transactions.Transaction;

import java.util.List;

public interface TransactionProcessListener extends BasicTransactionProcessListener {

    void onCustomerSignatureRequired(TransactionProcess process, Transaction transaction);

    void onCustomerVerificationRequired(TransactionProcess process, Transaction transaction);

    void onApplicationSelectionRequired(TransactionProcess process, Transaction transaction, List<ApplicationInformation> applicationInformationList);

    // A default, so listeners written for processes without DCC selection need not answer it.
    default void onDccSelectionRequired(TransactionProcess process, Transaction transaction, DccInformation dccInformation) { }

}
