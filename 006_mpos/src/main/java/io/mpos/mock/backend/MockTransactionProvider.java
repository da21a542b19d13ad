/*
 * Simulates the backend transaction lookup service with fixed data, so lookups, filtered queries
 * and receipt fetches work without a server. Each call runs on a background task, sleeps for the
 * configured short delay, then answers its callback on that background thread. Lookups and queries
 * build one sample transaction in EUR for the configuration's sample amount through
 * TransactionFactory, add receipts from MockReceiptFactory, and set its status from the configured
 * gateway behavior and the transaction mode given at construction.
 */
package io.mpos.mock.backend;

import bolts.Task;

import io.mpos.core.TransactionQueryService;
import io.mpos.provider.service.callback.ReceiptCallback;
import io.mpos.provider.service.callback.TransactionCapabilitiesCallback;
import io.mpos.provider.service.callback.TransactionQueryCallback;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.support.MockReceiptFactory;
import io.mpos.mock.support.TransactionFactory;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AdditionalAccessoryCapabilities;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.ChargeBuilder;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class MockTransactionProvider extends TransactionQueryService {

    /**
     * A field initializer runs after super(provider) returns, so provider here sees whatever the
     * superclass constructor stored.
     */
    private TransactionFactory transactionFactory = new TransactionFactory(provider.getPaymentDetailsFactory());
    private MockReceiptFactory receiptFactory = new MockReceiptFactory();
    /**
     * Decides both the error type for failed lookups and whether a successful transaction is
     * ACCEPTED (offline) or APPROVED.
     */
    private TransactionMode transactionMode;

    public MockTransactionProvider(Provider provider, TransactionMode transactionMode) {
        super(provider);
        this.transactionMode = transactionMode;
    }

    @Override
    public void fetchAccessoryInfo(final String transactionIdentifier, String appIdentifier, final Locale locale,
                                   final TransactionCapabilitiesCallback transactionCapabilitiesCallback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {

                simulateDelay();

                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                // ERROR_DURING_LOOKUP fails before any transaction is built: offline mode reports
                // TRANSACTION_REFERENCE_NOT_FOUND, any other mode SERVER_ERROR.
                if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    ErrorType errorType = transactionMode == TransactionMode.OFFLINE ? ErrorType.TRANSACTION_REFERENCE_NOT_FOUND : ErrorType.SERVER_ERROR;
                    transactionCapabilitiesCallback.failure(transactionIdentifier, new DefaultMposError(
                            errorType, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                    return null;
                }

                // The parameters are fixed, so every lookup returns the same amount, currency,
                // subject and custom identifier whatever identifier was asked for.
                ChargeBuilder transactionParametersBuilder = new TransactionParameters.Builder().charge(DefaultMockConfiguration.sampleAmount12_34, Currency.EUR).subject("mock subject");
                transactionParametersBuilder.customIdentifier("mockcustomIdentifier");
                TransactionParameters simulatedTransactionParameters = transactionParametersBuilder.build();

                DefaultTransaction transaction = MockTransactionProvider.this.transactionFactory.createTransaction(simulatedTransactionParameters, null, transactionIdentifier, transactionMode);

                // DECLINE and ERROR_DURING_LOOKUP_TRANSACTION_ERROR still end in callback success;
                // only the transaction's status and error carry the outcome. Every other behavior
                // yields ACCEPTED offline or APPROVED otherwise.
                switch (configuration.getGatewayBehavior()) {
                    case DECLINE:
                        transaction.setStatus(TransactionStatus.DECLINED);
                        break;
                    case ERROR_DURING_LOOKUP_TRANSACTION_ERROR:
                        transaction.setStatus(TransactionStatus.ERROR);
                        transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_FINALIZE_OR_VOID"));
                        break;
                    default:
                        transaction.setStatus(MockTransactionProvider.this.transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED);
                }

                attachReceipts(locale, transaction);

                transactionCapabilitiesCallback.success(transactionIdentifier, transaction, new AdditionalAccessoryCapabilities(false));
                return null;
            }
        });
    }

    @Override
    public void queryFilteredTransactions(FilterParameters filterParameters, boolean includeReceipts, int page, int pageSize, Locale locale, TransactionQueryCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                simulateDelay();

                MockConfiguration configuration = DefaultMockConfiguration.getInstance();
                if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    ErrorType errorType = transactionMode == TransactionMode.OFFLINE ? ErrorType.TRANSACTION_REFERENCE_NOT_FOUND : ErrorType.SERVER_ERROR;
                    callback.failure(filterParameters, includeReceipts, page, pageSize, new DefaultMposError(
                            errorType, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                    return null;
                }

                // The result always holds exactly one transaction, whatever page and pageSize say,
                // and its custom identifier echoes the filter's.
                List<Transaction> transactions = new ArrayList<>();
                ChargeBuilder transactionParametersBuilder = new TransactionParameters.Builder().charge(DefaultMockConfiguration.sampleAmount12_34, Currency.EUR).subject("mock subject");
                transactionParametersBuilder.customIdentifier(filterParameters.getCustomIdentifier());
                TransactionParameters simulatedTransactionParameters = transactionParametersBuilder.build();

                // No identifier is passed, unlike fetchAccessoryInfo, which forwards the one it
                // was asked for.
                DefaultTransaction transaction = transactionFactory.createTransaction(simulatedTransactionParameters, null, null, transactionMode);
                transaction.setStatus(MockTransactionProvider.this.transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED);
                // Receipts are attached only on request, while fetchAccessoryInfo attaches them
                // every time.
                if (includeReceipts) {
                    attachReceipts(locale, transaction);
                }
                transactions.add(transaction);

                callback.success(filterParameters, includeReceipts, page, pageSize, transactions);
                return null;
            }
        });
    }

    @Override
    public void fetchReceipt(String transactionIdentifier, String appIdentifier, Locale locale, ReceiptCallback receiptCallback) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                simulateDelay();
                // No receipt is built; the callback only gets the identifier back.
                receiptCallback.success(transactionIdentifier);
                return null;
            }
        });
    }

    private void simulateDelay() {
        try {
            // On interrupt the flag is restored so callers can still see it, and the method
            // returns early, so the mock answers without the full delay.
            Thread.sleep(DefaultMockConfiguration.getInstance().getDelayShort());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Customer receipt first, then merchant receipt; both callers invoke this only after the
     * transaction's status has been set.
     */
    private void attachReceipts(Locale locale, DefaultTransaction transaction) {
        transaction.setCustomerReceipt(receiptFactory.createCustomerReceipt(locale, transaction));
        transaction.setMerchantReceipt(receiptFactory.createMerchantReceipt(locale, transaction));
    }

}
