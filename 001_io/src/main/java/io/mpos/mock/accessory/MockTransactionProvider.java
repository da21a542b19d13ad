/*
 * Simulates transaction lookup, filtering and receipt fetching with no backend. Each method runs
 * on a Bolts background thread, sleeps for the mock singleton's short delay and then calls back.
 * The first two methods read the singleton's gateway behavior to choose between a lookup failure
 * and a single synthetic transaction. That transaction's success status depends on the
 * TransactionMode given at construction. Transactions come from the transaction factory and
 * receipts from the receipt factory, and both factories are held for the provider's lifetime.
 */
package io.mpos.mock.accessory;

import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.mock.support.MockReceiptFactory;
import io.mpos.mock.support.MockTransactionFactory;
import io.mpos.internal.processing.TransactionFilterOperations;
import io.mpos.internal.processing.callback.FilteredTransactionsCallback;
import io.mpos.internal.processing.callback.StringResultCallback;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.mock.MockConfiguration;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class MockTransactionProvider extends TransactionFilterOperations {
    /**
     * Java runs this initializer after the super(provider) call returns, so it sees whatever the
     * superclass constructor left in provider.
     */
    MockTransactionFactory transactionFactory = new MockTransactionFactory(provider.getPaymentDetailsFactory());
    MockReceiptFactory receiptFactory = new MockReceiptFactory();
    /**
     * Sets the error types and success statuses for lookups: OFFLINE maps to
     * TRANSACTION_REFERENCE_NOT_FOUND and ACCEPTED, and any other mode maps to SERVER_ERROR and
     * APPROVED.
     */
    TransactionMode transactionMode;
    
    public MockTransactionProvider(Provider provider, TransactionMode transactionMode) {
        super(provider);
        this.transactionMode = transactionMode;
    }

    @Override
    public void queryTransactionsByString(final String reference, final Locale locale, final StringTransactionCallback callback) {
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(DefaultMockConfiguration.getInstance().getDelayShort());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and processing continues, so an interrupted
                    // delay ends early and the callback still fires.
                    Thread.currentThread().interrupt();
                }
                MockConfiguration mockConfiguration = DefaultMockConfiguration.getInstance();
                // Only ERROR_DURING_LOOKUP fails the lookup itself; every other behavior still
                // produces a transaction, and the behaviors differ only in its status below.
                if (mockConfiguration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    ErrorType errorType = (transactionMode == TransactionMode.OFFLINE) ? ErrorType.TRANSACTION_REFERENCE_NOT_FOUND : ErrorType.SERVER_ERROR;
                    callback.failure(reference, new DefaultMposError(errorType, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                } else {
                    TransactionParameters transactionParameters = new TransactionParameters.Builder()
                            .charge(DefaultMockConfiguration.sampleAmount, Currency.EUR)
                            .subject("mock subject")
                            .customIdentifier("mockcustomIdentifier")
                            .build();
                    // The queried reference is handed to the factory with fixed sample parameters,
                    // so each query builds a new transaction.
                    DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, null, reference, transactionMode);
                    // Example: in ONLINE mode, DECLINE gives DECLINED, while a behavior not listed
                    // here gives APPROVED, or ACCEPTED in OFFLINE mode.
                    switch (mockConfiguration.getGatewayBehavior()) {
                        case DECLINE: {
                            transaction.setStatus(TransactionStatus.DECLINED);
                            break;
                        }
                        // This case still reports success to the callback; the error is carried
                        // inside the transaction, not passed through callback.failure.
                        case ERROR_DURING_LOOKUP_TRANSACTION_ERROR: {
                            transaction.setStatus(TransactionStatus.ERROR);
                            DefaultMposError error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_FINALIZE_OR_VOID");
                            transaction.setError(error);
                            break;
                        }
                        default: {
                            TransactionStatus successStatus = (transactionMode == TransactionMode.OFFLINE) ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;
                            transaction.setStatus(successStatus);
                            break;
                        }
                    }
                    // Receipts are built after the status and error are set, so the receipt
                    // factory receives the finished transaction.
                    transaction.setCustomerReceipt(receiptFactory.createCustomerReceipt(locale, transaction));
                    transaction.setMerchantReceipt(receiptFactory.createMerchantReceipt(locale, transaction));

                    // The third callback argument is always null here.
                    callback.success(reference, transaction, null);
                }

                return null;
            }
        });
    }

    @Override
    public void filterTransactions(final FilterParameters filterParameters, final boolean includeReceipts, final int offset, final int limit, final Locale locale, final FilteredTransactionsCallback callback) {
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(DefaultMockConfiguration.getInstance().getDelayShort());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                MockConfiguration mockConfiguration = DefaultMockConfiguration.getInstance();
                if (mockConfiguration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    ErrorType errorType = (transactionMode == TransactionMode.OFFLINE) ? ErrorType.TRANSACTION_REFERENCE_NOT_FOUND : ErrorType.SERVER_ERROR;
                    callback.failure(filterParameters, includeReceipts, offset, limit, new DefaultMposError(errorType, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                } else {
                    // The list gets one transaction whatever the offset and limit are; for
                    // example, offset 20 with limit 10 still yields a one-element list, and both
                    // values are only echoed back to the callback.
                    List result = new ArrayList<>();

                    // Only the filter's custom identifier is copied into the transaction; no other
                    // filter field is applied, and no reference is given to the factory.
                    TransactionParameters transactionParameters = new TransactionParameters.Builder()
                            .charge(DefaultMockConfiguration.sampleAmount, Currency.EUR)
                            .subject("mock subject")
                            .customIdentifier(filterParameters.getCustomIdentifier())
                            .build();
                    DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, null, null, transactionMode);
                    // Unlike queryTransactionsByString, gateway behaviors such as DECLINE do not
                    // change the status here.
                    TransactionStatus successStatus = (transactionMode == TransactionMode.OFFLINE) ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;
                    transaction.setStatus(successStatus);
                    // When includeReceipts is false, receipt creation is skipped and both receipts
                    // stay unset on the transaction.
                    if (includeReceipts) {
                        transaction.setCustomerReceipt(receiptFactory.createCustomerReceipt(locale, transaction));
                        transaction.setMerchantReceipt(receiptFactory.createMerchantReceipt(locale, transaction));
                    }

                    result.add(transaction);

                    callback.success(filterParameters, includeReceipts, offset, limit, result);
                }

                return null;
            }
        });
    }

    @Override
    public void fetchReceipt(final String transactionIdentifier, final String accessToken, final Locale locale, final StringResultCallback callback) {
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(DefaultMockConfiguration.getInstance().getDelayShort());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The transaction identifier is returned as the result string; the access token
                // and locale are not used, and no gateway behavior makes this call fail.
                callback.success(transactionIdentifier);
                return null;
            }
        });
    }

}
