/*
 * Declares the transaction lifecycle operations a concrete provider implements. These cover
 * starting sales, refunds, pre-authorizations and reversals; authorizing, processing, submitting,
 * refunding and voiding an existing Transaction; checking status; and fetching configuration,
 * submitted transactions and DCC choices. Every method is void and answers through its listener.
 * The start methods report through TransactionCallback, whose failure carries only an error. The
 * methods that act on an existing Transaction use TransactionResultCallback, whose failure also
 * hands back the transaction.
 */
package io.mpos.internal.processing;

import io.mpos.internal.processing.callback.ConfigurationCallback;
import io.mpos.internal.processing.callback.DccCallback;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.internal.processing.callback.SubmittedTransactionsCallback;
import io.mpos.internal.processing.callback.TransactionCallback;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.internal.processing.callback.TransactionStringCallback;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;
import java.util.Locale;

public abstract class TransactionOperations extends ProviderOperations {
    public TransactionOperations(Provider provider) {
        super(provider);
    }

    public abstract void queryTransactionByReference(String transactionIdentifier, StringTransactionCallback listener);

    public abstract void authorizeTransaction(Transaction transaction, AccountParameters accountParameters, Locale locale, TransactionResultCallback listener);

    public abstract void processTransaction(Transaction transaction, Locale locale, TransactionResultCallback listener);

    public abstract void submitTransaction(Transaction transaction, final TransactionResultCallback listener);

    public abstract void refundTransaction(final Transaction transaction, final Locale locale, final TransactionResultCallback listener);

    public abstract void voidTransaction(final Transaction transaction, final Locale locale, final TransactionResultCallback listener);

    /**
     * Built from TransactionParameters rather than a Transaction, so the created transaction
     * arrives only in the success callback.
     */
    public abstract void startTransaction(final TransactionParameters parameters, final Locale locale, final TransactionCallback listener);

    public abstract void startRefund(TransactionParameters parameters, final Locale locale, final TransactionCallback listener);

    public abstract void checkTransactionStatus(final TransactionParameters parameters, final TransactionStringCallback listener);

    public abstract void startPreAuth(final TransactionParameters parameters, final Locale locale, final TransactionCallback listener);

    public abstract void startReversal(TransactionParameters parameters, final Locale locale, final TransactionCallback listener);

    /**
     * synchronize and sendMetrics signal completion only, with this operations object as the
     * listener's source and no result value.
     */
    public abstract void synchronize(final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener);

    public abstract void sendMetrics(List<BackendMetricsDTO> metrics, final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener);

    public abstract void fetchConfiguration(Locale locale, ConfigurationCallback listener);

    /**
     * Takes a merchant identifier and a list of transactions, and the result is a list of
     * SubmittedTransaction objects.
     */
    public abstract void fetchSubmittedTransactions(String merchantIdentifier, List<Transaction> transactions, SubmittedTransactionsCallback listener);

    /**
     * DccCallback has no failure method, so the outcome is either DCC details with the transaction
     * or skipped.
     */
    public abstract void requestDccChoice(Transaction transaction, final DccCallback listener);
}
