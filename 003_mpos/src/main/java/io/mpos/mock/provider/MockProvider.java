/*
 * Simulates a transaction backend without any network. Each overridden operation runs on a bolts
 * background task, sleeps for the active mock configuration's short delay, and then reports a
 * made-up result to the caller's callback on that background thread. Transactions come from
 * TransactionFactory with fixed charge parameters and are then marked approved. Receipts come from
 * ReceiptFactory, keyed only by an identifier. Only lookupTransaction reads the configured gateway
 * behavior, and it fails with a server error when that behavior is ERROR_DURING_LOOKUP.
 */
package io.mpos.mock.provider;

import bolts.Task;

import io.mpos.app.provider.BaseTransactionProvider;
import io.mpos.app.provider.callbacks.ReceiptCallback;
import io.mpos.app.provider.callbacks.ReferenceCallback;
import io.mpos.app.provider.callbacks.TransactionCallback;
import io.mpos.accessory.callback.TransactionListCallback;
import io.mpos.app.mock.DefaultMockConfiguration;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.provider.internal.ReceiptFactory;
import io.mpos.mock.provider.internal.TransactionFactory;
import io.mpos.provider.Provider;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.internal.receipt.ReceiptType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MockProvider extends BaseTransactionProvider {

    /**
     * Built once in the constructor and shared by every background task this provider starts.
     */
    private TransactionFactory transactionFactory;
    private ReceiptFactory receiptFactory;
    
    /**
     * The payment details factory is read from this.provider, the field the base class holds, so
     * it is read only after super(provider) has run.
     */
    public MockProvider(Provider provider) {
        super(provider);
        this.transactionFactory = new TransactionFactory(this.provider.getPaymentDetailsFactory());
        this.receiptFactory = new ReceiptFactory();
    }
    
    @Override
    public void lookupTransaction(final String identifier, final TransactionCallback callback) {
        // The callable's return value is unused. The result travels only through the callback,
        // invoked from inside call().
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call()  {
                simulateDelay();
            	
                MockConfiguration mockConfiguration = DefaultMockConfiguration.getActiveConfiguration();

                // The configuration is read at call time, not at construction, so switching the
                // active configuration affects lookups that have not started yet.
                if (mockConfiguration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    // Returns early, so on this path no transaction is built and success is never
                    // called.
                    callback.failure(identifier, new DefaultMposError(ErrorType.SERVER_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                    return null;
                }
                
                // The requested identifier is passed to the factory, so the returned transaction
                // echoes it. The null session identifier makes the factory use its fixed default.
                TransactionParameters parameters = new TransactionParameters.Builder()
	                .charge(DefaultMockConfiguration.AMOUNT_DEFAULT, Currency.EUR)
	                .subject("mock subject")
	                .customIdentifier("mockcustomIdentifier")
	                .build();
	            DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, identifier);
                // The factory creates transactions as INITIALIZED, so the status must be
                // overwritten here to report a finished payment.
                transaction.setStatus(TransactionStatus.APPROVED);
                
                // Lookups always include customer and merchant receipts, unlike listTransactions,
                // where the caller decides.
                attachReceipts(transaction);
                
                callback.success(identifier, transaction);
                
                return null;
            }
        });
    }
    
    @Override
    public void listTransactions(final FilterParameters filterParameters, final boolean includeReceipts, final int pageSize, final int pageNumber, final TransactionListCallback callback) {
    	Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
            	simulateDelay();
            	
            	// The list always holds exactly one transaction whatever the page size and page
            	// number. The filter contributes only its custom identifier.
            	List<Transaction> transactions = new ArrayList<>();
            	
            	TransactionParameters parameters = new TransactionParameters.Builder()
	                .charge(DefaultMockConfiguration.AMOUNT_DEFAULT, Currency.EUR)
	                .subject("mock subject")
	                .customIdentifier(filterParameters.getCustomIdentifier())
	                .build();
	            // A null identifier makes the factory generate a random UUID, so each listing
	            // returns a transaction with a different identifier.
	            DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null);
                transaction.setStatus(TransactionStatus.APPROVED);
                
                if (includeReceipts) {
                    attachReceipts(transaction);
                }
                transactions.add(transaction);
            	// The paging and filter arguments are echoed back unchanged so the callback can
            	// match the response to its request.
            	callback.success(filterParameters, includeReceipts, pageSize, pageNumber, transactions);
            	
            	return null;
            }
        });
    }
    
    @Override
    public void getReceipt(final ReceiptType type, final String identifier, final String locale, final ReceiptCallback callback) {
    	Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
            	simulateDelay();
            	// Nothing is looked up. The receipt is built from the identifier alone, and any
            	// type other than CUSTOMER yields a merchant receipt.
            	Receipt receipt = MockProvider.this.receiptFactory.createReceipt(type, identifier);
            	callback.success(type, identifier, receipt);
            	return null;
            }
        });
    }
    
    @Override
    public void lookupReference(final String merchantIdentifier, final String number, final String methodType, final ReferenceCallback callback) {
    	Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
            	simulateDelay();
            	// Always succeeds and echoes only the merchant identifier. The number and method
            	// type are not used.
            	callback.success(merchantIdentifier);
            	return null;
            }
        });
    }
 
    /**
     * Thread.sleep takes milliseconds, so getDelayShort() is a delay in milliseconds.
     */
    private void simulateDelay() {
        try {
            Thread.sleep(DefaultMockConfiguration.getActiveConfiguration().getDelayShort());
        } catch (InterruptedException theException) {
            // Restores the interrupt flag that sleep cleared, then returns at once, so the caller
            // proceeds immediately with its fake result.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Uses the identifier-based factory methods, so the attached receipts show the factory's fixed
     * amount and status rather than the transaction's own values.
     */
    private void attachReceipts(DefaultTransaction transaction) {
    	transaction.setCustomerReceipt(receiptFactory.createCustomerReceipt(transaction .getIdentifier()));
        transaction.setMerchantReceipt(receiptFactory.createMerchantReceipt(transaction .getIdentifier()));
    }
}
