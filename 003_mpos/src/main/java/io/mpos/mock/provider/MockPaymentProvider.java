/*
 * Payment provider for mock mode that simulates the gateway side of a transaction: register or
 * look up, execute, finalize or complete, plus the referenced, refund and capture operations.
 * Every operation runs in a Bolts background task and sleeps for the active mock configuration's
 * delay (long, or short for prepare). It then picks its outcome from that shared configuration's
 * gateway behavior. New transactions come from the TransactionFactory. Register, referenced and
 * refund calls refresh the provider's whitelist, and these and lookup install a new
 * ProcessingOptionsContainer. Finished transactions get receipts from attachReceipts before the
 * callback fires.
 */
package io.mpos.mock.provider;

import bolts.Task;

import io.mpos.app.mock.DefaultMockConfiguration;
import io.mpos.mock.provider.internal.ReceiptFactory;
import io.mpos.mock.provider.internal.TransactionFactory;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.app.provider.PaymentProvider;
import io.mpos.app.provider.callbacks.CaptureCallback;
import io.mpos.app.provider.callbacks.CompleteCallback;
import io.mpos.app.provider.callbacks.ExecuteCallback;
import io.mpos.app.provider.callbacks.FinalizeCallback;
import io.mpos.app.provider.callbacks.RegisterCallback;
import io.mpos.app.provider.callbacks.TransactionCallback;
import io.mpos.accessory.callback.TransactionResultCallback;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultProcessingDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Collections;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.Callable;

public class MockPaymentProvider extends PaymentProvider {

    /**
     * Creates the DefaultTransaction objects for register, lookup, referenced, refund and capture
     * calls.
     */
    private TransactionFactory transactionFactory;
    /**
     * Builds the receipts; read only by attachReceipts.
     */
    private ReceiptFactory receiptFormatter;

    public MockPaymentProvider(Provider provider) {
        super(provider);

        // The transaction factory is built on the provider's payment-details factory.
        transactionFactory = new TransactionFactory(this.provider.getPaymentDetailsFactory());
        receiptFormatter = new ReceiptFactory();
    }

    @Override
    public void registerTransactionTemplate(final TransactionTemplate transactionTemplate, final RegisterCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {

                // The cast requires the active configuration to be a DefaultMockConfiguration;
                // otherwise the task throws a ClassCastException here and the callback is never
                // called.
                DefaultMockConfiguration configuration = (DefaultMockConfiguration) DefaultMockConfiguration.getActiveConfiguration();
                // The preset for the template's amount is applied to the shared configuration
                // before the delay and gateway behavior are read below, so anything it changes
                // there takes effect for this very call.
                configuration.applyAmountPreset(transactionTemplate.getAmount());

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // With ERROR_DURING_REGISTER the call fails before any transaction is built, so
                // the whitelist and processing options are left as they were.
                if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_REGISTER)) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_REGISTER"));
                    return null;
                }

                // Both extra factory arguments are null here; lookup passes its synthetic id as
                // the second and capture passes the referenced identifier as the third.
                DefaultTransaction transaction = transactionFactory.createTransaction(transactionTemplate, null, null);

                ((DefaultProvider) MockPaymentProvider.this.provider).getResourceHandler().updateWhitelist(DefaultMockConfiguration.createWhitelistAccessories());

                // A new options container is set on the resource handler for every registration,
                // so the one from an earlier transaction is not reused.
                ProcessingOptionsContainer opts = new ProcessingOptionsContainer();
                ((DefaultProvider) MockPaymentProvider.this.provider).getResourceHandler().setProcessingOptionsContainer(opts);
                callback.success(transaction);
                return null;
            }
        });
    }

    @Override
    public void registerTransaction(final TransactionParameters transactionParameters, final RegisterCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {

                DefaultMockConfiguration configuration = (DefaultMockConfiguration) DefaultMockConfiguration.getActiveConfiguration();
                // Same flow as registerTransactionTemplate, with the amount taken from the
                // parameters.
                configuration.applyAmountPreset(transactionParameters.getAmount());

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_REGISTER)) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_REGISTER"));
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, null, null);

                ((DefaultProvider) MockPaymentProvider.this.provider).getResourceHandler().updateWhitelist(DefaultMockConfiguration.createWhitelistAccessories());

                ProcessingOptionsContainer opts = new ProcessingOptionsContainer();
                ((DefaultProvider) MockPaymentProvider.this.provider).getResourceHandler().setProcessingOptionsContainer(opts);
                callback.success(transaction);
                return null;
            }
        });
    }

    @Override
    public void lookupTransaction(final String syntheticId, final TransactionCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {

                // Lookups always apply the default amount preset, because no amount for the
                // looked-up transaction is available here.
                MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();
                ((DefaultMockConfiguration) configuration).applyAmountPreset(DefaultMockConfiguration.AMOUNT_DEFAULT);

                // The rebuilt transaction always charges the default amount in EUR with a fixed
                // subject and custom identifier; only the synthetic id comes from the caller.
                TransactionParameters transactionParameters = new TransactionParameters.Builder()
                        .charge(DefaultMockConfiguration.AMOUNT_DEFAULT, Currency.EUR)
                        .subject("mock subject")
                        .customIdentifier("mockcustomIdentifier")
                        .build();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // ERROR_DURING_LOOKUP reports a server error together with the requested synthetic
                // id.
                if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP)) {
                    callback.failure(syntheticId, new DefaultMposError(ErrorType.SERVER_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                    return null;
                }

                // Unlike registration, lookup does not refresh the whitelist, but it still
                // installs a new processing options container.
                DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, syntheticId, null);
                ProcessingOptionsContainer opts = new ProcessingOptionsContainer();
                ((DefaultProvider) MockPaymentProvider.this.provider).getResourceHandler().setProcessingOptionsContainer(opts);
                callback.success(syntheticId, transaction);
                return null;
            }

        });
    }

    /**
     * As in every method of this class, the callback runs on the background task's thread, not the
     * caller's.
     */
    @Override
    public void executeTransaction(final Transaction processingTransaction, final ExecuteCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // The caller must pass a DefaultTransaction whose payment details are
                // DefaultPaymentDetails; both casts in this method depend on it.
                DefaultTransaction earlyTransaction = (DefaultTransaction) processingTransaction;
                MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();


                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // ERROR_DURING_EXECUTE fails without changing the transaction's status or
                // processing details.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                    callback.failure(processingTransaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                    return null;
                }

                // The code put into the authorisation response tag is "00" unless the
                // REQUIRE_IDENTIFICATION gateway option is set, in which case it is "08".
                String arc = "00";
                if (configuration.getGatewayOptions().contains(MockConfiguration.GatewayOptions.REQUIRE_IDENTIFICATION)) {
                    arc = "08";
                }

                // Only APPROVE and DECLINE change the status; any other behavior leaves the prior
                // status. On APPROVE the status becomes PENDING, and APPROVED is set later by
                // finalizeTransaction. The response code is passed to setDataArpc as a one-element
                // TLV array on the card payment details.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE) {
                    earlyTransaction.setStatus(TransactionStatus.PENDING);
                    PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) processingTransaction.getPaymentDetails());
                    iccWrapper.setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(arc))});
                } else if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    earlyTransaction.setStatus(TransactionStatus.DECLINED);
                }

                // Processing details use a fixed timestamp string and a fixed identifier, so every
                // executed mock transaction carries the same values; they are set for each
                // behavior that gets this far, DECLINE included.
                DefaultProcessingDetails details = new DefaultProcessingDetails("2013-05-23 13:13:43", "96e433b0-cf74-11e2-8b8b-0800200c9a66");
                ((DefaultTransaction) processingTransaction).setProcessingDetails(details);

                callback.success(processingTransaction);

                return null;
            }
        });
    }

    @Override
    public void finalizeTransaction(final Transaction processingTransaction, final FinalizeCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DefaultTransaction transaction = (DefaultTransaction) processingTransaction;

                // On ERROR_DURING_FINALIZE_OR_VOID the transaction is marked ERROR before the
                // failure callback, so the callback sees the updated status.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    transaction.setStatus(TransactionStatus.ERROR);
                    callback.failure(processingTransaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                    return null;
                }

                transaction.setStatus(TransactionStatus.APPROVED);
                // Captured mirrors the auto-capture flag, so only auto-captured transactions count
                // as captured after finalizing.
                transaction.setCaptured(transaction.isAutoCapture());

                // A finalized transaction is marked refundable in part or in full through the
                // ANY_CARD process.
                DefaultRefundDetails details = new DefaultRefundDetails();
                details.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.ANY_CARD));
                details.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
                transaction.setRefundDetails(details);

                attachReceipts(transaction);

                callback.success(processingTransaction);

                return null;
            }
        });

    }

    @Override
    public void completeTransaction(final Transaction processingTransaction, final CompleteCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {

                MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();
                DefaultTransaction transaction = (DefaultTransaction) processingTransaction;

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Shares finalize's error behavior; on success the status is left as earlier steps
                // set it, and only the captured flag and receipts change.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    transaction.setStatus(TransactionStatus.ERROR);
                    callback.failure(processingTransaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                    return null;
                }

                transaction.setCaptured(transaction.isAutoCapture());

                attachReceipts(transaction);

                callback.success(processingTransaction);

                return null;
            }
        });
    }

    @Override
    public void createReferencedTransaction(final TransactionParameters transactionParameters, final TransactionResultCallback callback) {
        // The configuration is read once; the same object supplies the delay and the later DECLINE
        // check.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();
                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, null, null);
                // The new transaction records the identifier it refers to, copied from the
                // parameters.
                transaction.setReferencedTransactionIdentifier(transactionParameters.getReferencedTransactionIdentifier());

                ((DefaultProvider) MockPaymentProvider.this.provider).getResourceHandler().updateWhitelist(DefaultMockConfiguration.createWhitelistAccessories());

                ProcessingOptionsContainer opts = new ProcessingOptionsContainer();
                ((DefaultProvider) MockPaymentProvider.this.provider).getResourceHandler().setProcessingOptionsContainer(opts);

                // Referenced transactions never fail: DECLINE yields a DECLINED transaction, and
                // every other behavior, error behaviors included, yields an APPROVED one.
                if(configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE){
                    transaction.setStatus(TransactionStatus.DECLINED);
                }else{
                    transaction.setStatus(TransactionStatus.APPROVED);
                }

                attachReceipts(transaction);

                callback.success(transaction);
                return null;
            }
        });
    }

    @Override
    public void refundTransaction(final TransactionParameters transactionParameters, final TransactionResultCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();
                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // With DECLINE the refund fails through the callback and no transaction is built;
                // any other behavior, error behaviors included, ends in an approved refund.
                if(configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE){
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_DECLINED, "Refund was declined"));
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, null, null);
                // The returned transaction takes the referenced identifier, so the caller gets
                // back an object identified as the original transaction, now carrying refund
                // details.
                transaction.setIdentifier(transactionParameters.getReferencedTransactionIdentifier());

                ((DefaultProvider) MockPaymentProvider.this.provider).getResourceHandler().updateWhitelist(DefaultMockConfiguration.createWhitelistAccessories());

                ProcessingOptionsContainer opts = new ProcessingOptionsContainer();
                ((DefaultProvider) MockPaymentProvider.this.provider).getResourceHandler().setProcessingOptionsContainer(opts);
                transaction.setStatus(TransactionStatus.APPROVED);

                // The single refund entry copies the amount and currency of the rebuilt
                // transaction and gets a random UUID identifier, which differs on every call.
                DefaultRefundTransaction refundTransaction = new DefaultRefundTransaction();
                refundTransaction.setStatus(TransactionStatus.APPROVED);
                refundTransaction.setAmount(transaction.getAmount());
                refundTransaction.setCurrency(transaction.getCurrency());
                refundTransaction.setCode(RefundTransactionCode.REFUND_AFTER_CLEARING);
                refundTransaction.setType(TransactionType.REFUND);
                refundTransaction.setIdentifier(UUID.randomUUID().toString());

                DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDED);
                // Unlike finalize, which allows ANY_CARD refunds, these details carry an empty
                // process set and the status REFUNDED.
                refundDetails.setRefundDetailsProcesses(EnumSet.noneOf(RefundDetailsProcess.class));
                refundDetails.setRefundTransactions(Collections.singletonList(refundTransaction));
                transaction.setRefundDetails(refundDetails);

                attachReceipts(transaction);

                callback.success(transaction);
                return null;
            }
        });
    }

    @Override
    public void captureTransaction(final TransactionParameters transactionParameters, final CaptureCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();

                // Here the sleep and all the work share one try block, so an interrupt skips
                // building the transaction and reports SERVER_UNAVAILABLE. The other methods print
                // the interrupt and carry on.
                try {
                    Thread.sleep(configuration.getDelayLong());

                    if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                        callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                        return null;
                    }

                    // The referenced identifier is handed to the factory as its third argument;
                    // the resulting transaction is always captured and APPROVED.
                    DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, null, transactionParameters.getReferencedTransactionIdentifier());
                    transaction.setCaptured(true);
                    transaction.setStatus(TransactionStatus.APPROVED);

                    attachReceipts(transaction);

                    callback.success(transaction);
                } catch (InterruptedException e) {
                    callback.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Interrupted"));
                }
                return null;
            }
        });
    }

    @Override
    public void prepare(final GenericOperationSuccessFailureListener<PaymentProvider, Void> listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();
                try {
                    // Uses the short delay, unlike the transaction calls, and then reports success
                    // with this provider and a null result.
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                listener.onOperationSuccess(MockPaymentProvider.this, null);
                return null;

            }
        });
    }


    /**
     * Builds the customer receipt, then the merchant receipt, from the transaction. Each caller
     * invokes this after its last change to the transaction, so both receipts see its final state
     * for that call.
     */
    private void attachReceipts(DefaultTransaction transaction) {
        transaction.setCustomerReceipt(receiptFormatter.createCustomerReceipt(transaction));
        transaction.setMerchantReceipt(receiptFormatter.createMerchantReceipt(transaction));
    }
}
