/*
 * Gathers the offline operations: starting and amending transactions kept on the device,
 * submitting them in one batch, reading them back, and clearing stored transactions or
 * configurations. The start and amend methods return a process handle, batch submission returns
 * its own process, and the others report only through their listeners.
 */
package io.mpos.transactionprovider.offline;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.DeleteStoredConfigurationsListener;
import io.mpos.transactionprovider.DeleteStoredTransactionsListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.QueryTransactionsListener;
import io.mpos.transactionprovider.SubmitTransactionsBatchProcess;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Transactions without a backend connection: they are stored on the device and submitted later
 * in a batch.
 */
public interface OfflineModule {

    /**
     * Takes transaction, accessory and process-step parameters, such as a tipping step. The
     * process is returned at once, and its progress arrives on the listener.
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters,
                                        TransactionProcessParameters processParameters, TransactionProcessListener listener);

    /**
     * Takes no accessory or process-step parameters, and reports through the basic listener rather
     * than TransactionProcessListener.
     */
    TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener);

    /**
     * The details given to the listener list the successful, failed and manual-review transactions
     * separately, and also all transactions together.
     */
    SubmitTransactionsBatchProcess submitTransactionsBatch(SubmitTransactionsBatchProcessListener listener);

    void lookupTransaction(String transactionIdentifier, LookupTransactionListener listener);

    void queryTransactions(FilterParameters filterParameters, boolean sortingAscending, int offset, int limit,
                           QueryTransactionsListener listener);

    void deleteStoredTransactions(DeleteStoredTransactionsListener listener);

    void deleteStoredConfigurations(DeleteStoredConfigurationsListener listener);
}
