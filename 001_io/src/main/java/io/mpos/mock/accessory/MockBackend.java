/*
 * Answers payment gateway operations with canned results. Each operation waits a configured delay,
 * then creates a transaction or changes the one it was given, and answers through a callback or
 * listener. Gateway, wallet, DCC, whitelist, configuration and batch behaviors from
 * DefaultMockConfiguration pick the outcome: success, decline, pending, error or inconclusive.
 * transactionMode picks ACCEPTED for offline and APPROVED for online where both are possible.
 * MockTransactionFactory supplies the transactions and MockReceiptFactory the receipts, and
 * several calls write whitelist accessories and processing options into the shared provider
 * configuration before answering. All operations except requestDccChoice do their work inside
 * Task.callInBackground, so their callbacks fire on a background thread after the method has
 * returned.
 */
package io.mpos.mock.accessory;

import bolts.Task;

import io.mpos.mock.support.MockMerchantDetailsFactory;
import io.mpos.mock.support.MockWhitelistFactory;
import io.mpos.internal.processing.callback.TransactionCallback;
import io.mpos.internal.processing.callback.DccCallback;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.internal.processing.callback.TransactionStringCallback;
import io.mpos.internal.processing.callback.ConfigurationCallback;
import io.mpos.internal.processing.callback.SubmittedTransactionsCallback;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.mock.support.MockTransactionFactory;
import io.mpos.mock.support.MockProcessingOptionsFactory;
import io.mpos.mock.support.MockReceiptFactory;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.offline.transaction.UuidHelper;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsWalletWrapper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultProcessingDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatusDetails;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Every public method here overrides TransactionOperations. The provider given to the constructor
 * goes to the superclass and is read through this.provider, for its payment details factory and
 * for the locale that submitTransaction uses.
 */
public final class MockBackend extends TransactionOperations {

    /**
     * Built on the provider's payment details factory. It creates every transaction these
     * operations return except the one in requestDccChoice, which uses a factory instance of its
     * own built on a new DefaultPaymentDetailsFactory.
     */
    private MockTransactionFactory transactionFactory;
    /**
     * Renders the customer and merchant receipts. Each operation that sets receipts does so as its
     * last step before the callback, so the receipts see the final status, capture flag and refund
     * details.
     */
    private MockReceiptFactory receiptBuilder;

    /**
     * Maps the configured whitelist behavior to an accessory whitelist. checkTransactionStatus,
     * startTransaction and startRefund store that whitelist in configuration.
     */
    private MockWhitelistFactory whitelistMapper;

    /**
     * Turns mockConfiguration into the ProcessingOptionsContainer that the status check, the
     * reference lookup, startTransaction and startRefund write into configuration.
     */
    private MockProcessingOptionsFactory processingOptionsFactory;

    /**
     * Read from DefaultMockConfiguration.getInstance() once, in the constructor. DCC support,
     * processing options and the DCC lookup behavior read this field, while gateway, whitelist and
     * batch behaviors are fetched again from getInstance() inside each call.
     */
    private MockConfiguration mockConfiguration;
    /**
     * The provider configuration, cast once in the constructor. Whitelist accessories and
     * processing options written here are shared by all calls on this backend, and each write
     * replaces the value before it, so the most recent call wins.
     */
    private AbstractConfiguration configuration;

    /**
     * Fixed for the life of the backend. OFFLINE turns the success status of refunds and early
     * approvals into ACCEPTED instead of APPROVED. It also makes startTransaction and startRefund
     * reject any explicit amount, and it is passed to the transaction factory.
     */
    private TransactionMode transactionMode;

    /**
     * The configuration argument must be an AbstractConfiguration, otherwise the cast on the last
     * line throws ClassCastException and no backend is created.
     */
    public MockBackend(Provider provider, TransactionMode transactionMode, Configuration configuration) {
        super(provider);
        this.transactionMode = transactionMode;
        this.transactionFactory = new MockTransactionFactory(this.provider.getPaymentDetailsFactory());
        this.receiptBuilder = new MockReceiptFactory();
        this.whitelistMapper = new MockWhitelistFactory(provider);
        this.processingOptionsFactory = new MockProcessingOptionsFactory();
        this.mockConfiguration = DefaultMockConfiguration.getInstance();
        this.configuration = (AbstractConfiguration) configuration;
    }

    /**
     * Builds a fresh transaction from the parameters instead of fetching one, picks its execute
     * route, and refreshes whitelist, DCC details and processing options. It then calls
     * callback.success with that transaction and a null second argument. ERROR_DURING_REGISTER is
     * the only gateway behavior that fails here.
     */
    @Override
    public final void checkTransactionStatus(final TransactionParameters parameters, final TransactionStringCallback callback) {
        // The method returns at once and the callback fires later on a background thread, so
        // callers must not expect the result when the call returns.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                DefaultMockConfiguration defaultConfiguration = (DefaultMockConfiguration)DefaultMockConfiguration.getInstance();
                // The caller's amount is fed into the shared configuration before any behavior is
                // read below, and later calls that read the singleton see it too.
                defaultConfiguration.applyAmount(parameters.getAmount());

                try {
                    // An interrupt during the delay is printed and the method carries on with
                    // every remaining step. It does not give up, so the callback is still
                    // answered.
                    Thread.sleep(defaultConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Registration failure is reported before any transaction is built, so the
                // callback receives only a TRANSACTION_ERROR and no transaction.
                if (defaultConfiguration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_REGISTER)) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_REGISTER"));
                    return null;
                }

                // The reference and the third factory argument are null here, so the transaction
                // depends only on the parameters and the backend's mode.
                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);

                // APPROVE_EARLY and refunds (whose workflows have no finalize step) route
                // internally, and everything else routes externally.
                if (defaultConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE_EARLY || transaction.getType().isRefund()) {
                    transaction.setExecuteRoute(TransactionExecuteRoute.INTERNAL);
                } else{
                    transaction.setExecuteRoute(TransactionExecuteRoute.EXTERNAL);
                }

                // Written before callback.success, so code reacting to the callback already finds
                // the whitelist that matches the current whitelist behavior.
                configuration.setWhitelistAccessories(whitelistMapper.getWhitelistAccessories(defaultConfiguration.getWhitelistBehavior()));

                // The cast assumes the factory hands out DefaultDccDetails. When DCC_SUPPORTED is
                // set, only VISA and MASTERCARD are offered as DCC schemes.
                DefaultDccDetails dccDetails = (DefaultDccDetails) transaction.getDccDetails();
                if (supportsDcc(mockConfiguration)) {
                    dccDetails.setSupportedSchemes(EnumSet.of(PaymentDetailsScheme.VISA, PaymentDetailsScheme.MASTERCARD));
                }

                // When DCC is supported, the status details are set to NOT_APPLIED, so the
                // returned transaction records that no conversion has been applied yet.
                if (supportsDcc(defaultConfiguration)) {
                    ((DefaultDccDetails)transaction.getDccDetails()).setStatusDetails(DccStatusDetails.NOT_APPLIED);
                }

                // The options come from the captured mockConfiguration and replace whatever
                // container the configuration held before this call.
                ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(mockConfiguration);
                configuration.setProcessingOptionsContainer(processingOptions);

                callback.success(transaction, null);

                return null;
            }
        });
    }



    /**
     * Answers every reference with a new transaction for DefaultMockConfiguration.sampleAmount in
     * EUR, with a fixed subject and custom identifier, carrying the given reference. Only
     * ERROR_DURING_LOOKUP fails; it reports SERVER_ERROR and echoes the reference back to the
     * callback.
     */
    @Override
    public final void queryTransactionByReference(final String reference, final StringTransactionCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                // This local variable hides the field of the same name, which is why the provider
                // configuration is reached below as MockBackend.this.configuration.
                final DefaultMockConfiguration configuration = (DefaultMockConfiguration)DefaultMockConfiguration.getInstance();
                // The sample amount is applied to the shared configuration before the transaction
                // is built, as checkTransactionStatus does with the caller's amount.
                configuration.applyAmount(DefaultMockConfiguration.sampleAmount);
                final TransactionParameters parameters = new TransactionParameters.Builder()
                        .charge(DefaultMockConfiguration.sampleAmount, Currency.EUR)
                        .subject("mock subject")
                        .customIdentifier("mockcustomIdentifier")
                        .build();
                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP) {
                    callback.failure(reference, new DefaultMposError(ErrorType.SERVER_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
                    return null;
                }

                // The reference goes to the factory as its second argument, where
                // checkTransactionStatus and the start methods pass null.
                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, reference, null, transactionMode);

                // Unlike checkTransactionStatus, this method leaves the whitelist alone and does
                // not reset DCC status details. Only processing options and the supported schemes
                // are updated.
                ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(mockConfiguration);
                MockBackend.this.configuration.setProcessingOptionsContainer(processingOptions);


                DefaultDccDetails dccDetails = (DefaultDccDetails) transaction.getDccDetails();
                if (supportsDcc(mockConfiguration)) {
                    dccDetails.setSupportedSchemes(EnumSet.of(PaymentDetailsScheme.VISA, PaymentDetailsScheme.MASTERCARD));
                }

                callback.success(reference, transaction, null);

                return null;
            }
        });
    }

    /**
     * Changes the passed transaction in place after casting it to DefaultTransaction. The failure
     * paths set the status before calling back, so the failure callback finds ERROR or
     * INCONCLUSIVE on the transaction itself.
     */
    @Override
    public final void authorizeTransaction(final Transaction transaction, final AccountParameters accountParameters, final Locale locale, final TransactionResultCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                DefaultMockConfiguration defaultConfiguration = (DefaultMockConfiguration)DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(defaultConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // ERROR_DURING_EXECUTE marks the transaction ERROR and reports TRANSACTION_ERROR.
                // INCONCLUSIVE_DURING_EXECUTE below marks it INCONCLUSIVE and reports
                // SERVER_TIMEOUT instead.
                if (defaultConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                    defaultTransaction.setStatus(TransactionStatus.ERROR);
                    callback.failure(defaultTransaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                    return null;
                }

                if (defaultConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                    callback.failure(defaultTransaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked ProcessingBehaviour.INCONCLUSIVE_DURING_EXECUTE"));
                    return null;
                }

                // Only WALLET accounts change the transaction. Every other account type takes the
                // default arm and reaches callback.success with the transaction as it arrived.
                switch (accountParameters.getType()) {
                case WALLET:
                    // New payment details replace the transaction's existing ones and are filled
                    // from the account parameters. The wallet wrapper stores the shopper account
                    // identifier as the account number.
                    DefaultPaymentDetails details = new DefaultPaymentDetails();

                    details.setScheme(accountParameters.getScheme());
                    details.setSource(accountParameters.getSource());

                    new PaymentDetailsWalletWrapper(details).setAccountNumber(accountParameters.getShopperAccountIdentifier());

                    // ONLINE wallet approval records verification on the customer device. Any
                    // other wallet approval behavior records no verification.
                    if(defaultConfiguration.getWalletApprovalBehavior() ==  MockConfiguration.WalletApprovalBehavior.ONLINE) {
                        details.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE);
                    } else {
                        details.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                    }

                    defaultTransaction.setPaymentDetails(details);
                    // Captured is set to true before the outcome is chosen, so even a pending or
                    // declined wallet transaction comes back marked as captured.
                    defaultTransaction.setCaptured(true);

                    // Wallet approval is tested before the gateway behavior, so ONLINE wins over
                    // DECLINE. With both set, the result is PENDING with
                    // PENDING_WAITING_FOR_PROCESSOR, not DECLINED.
                    if (defaultConfiguration.getWalletApprovalBehavior() == MockConfiguration.WalletApprovalBehavior.ONLINE) {
                        defaultTransaction.setStatus(TransactionStatus.PENDING);
                        defaultTransaction.setStatusDetails(new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.PENDING_WAITING_FOR_PROCESSOR, "waiting for approval", "waiting for approval"));
                    } else if (defaultConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                        defaultTransaction.setStatus(TransactionStatus.DECLINED);
                        defaultTransaction.setStatusDetails(new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.DECLINED_PROCESSOR, "Mocked GatewayBehavior.DECLINE", "Mocked GatewayBehavior.DECLINE"));
                    } else {
                        defaultTransaction.setStatus(TransactionStatus.APPROVED);
                        defaultTransaction.setStatusDetails(new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.APPROVED, "", ""));
                    }

                    break;

                default:
                    break;
                }

                callback.success(defaultTransaction);

                return null;
            }
        });
    }

    /**
     * Changes the passed transaction. It chooses a status from the gateway behavior, stores an
     * authorisation response code as ARPC data, adds DCC schemes for non-refunds, and sets fixed
     * processing details and receipts before calling success. The payment details must be
     * DefaultPaymentDetails, because every branch wraps them in PaymentDetailsIccWrapper.
     */
    @Override
    public final void processTransaction(final Transaction transaction, final Locale locale, final TransactionResultCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Unlike authorizeTransaction, these execute failures leave the transaction status
                // untouched. They only report the error, with TRANSACTION_ERROR or SERVER_TIMEOUT.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                    callback.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked GatewayBehavior.ERROR_DURING_EXECUTE"));
                    return null;
                }

                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    callback.failure(transaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE"));
                    return null;
                }

                // The response code starts at 00 and becomes 08 when REQUIRE_IDENTIFICATION is
                // among the gateway options. The DECLINE branch overwrites it with 05, whatever
                // the options say.
                String authorisationResponse = "00";
                if (configuration.getGatewayOptions().contains(MockConfiguration.GatewayOptions.REQUIRE_IDENTIFICATION)) {
                    authorisationResponse = "08";
                }

                // Early approval needs APPROVE_EARLY (or APPROVE for a refund, which has no
                // finalize step) plus one of three things: a payment source other than ICC, a
                // refund, or the QUICK_CHIP workflow. A chip sale without QUICK_CHIP falls through
                // to the PENDING branch.
                if ((configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE_EARLY
                        || configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE && transaction.getType().isRefund()) &&
                        (transaction.getPaymentDetails().getSource() != PaymentDetailsSource.ICC
                                || transaction.getType().isRefund()
                                || configuration.getProcessingWorkflowBehaviors().contains(MockConfiguration.ProcessingWorkflowBehavior.QUICK_CHIP))) {
                    // The switch value can only be ACCEPTED or APPROVED, so only two arms can run.
                    // OFFLINE mode gives ACCEPTED with ACCEPTED_WAITING_FOR_SUBMISSION, and any
                    // other mode gives APPROVED with code APPROVED.
                    switch (transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED) {
                    case UNKNOWN:
                    case INITIALIZED:
                        defaultTransaction.setStatus(TransactionStatus.INITIALIZED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        defaultTransaction.setStatus(TransactionStatus.PENDING);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        defaultTransaction.setStatus(TransactionStatus.APPROVED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        defaultTransaction.setStatus(TransactionStatus.ACCEPTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        defaultTransaction.setStatus(TransactionStatus.DECLINED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        defaultTransaction.setStatus(TransactionStatus.ERROR);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        defaultTransaction.setStatus(TransactionStatus.ABORTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }
                    // The chosen response code, turned into ASCII bytes, becomes the only TLV in
                    // the ARPC data of the transaction's payment details.
                    PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)transaction.getPaymentDetails());
                    iccWrapper.setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(authorisationResponse))});
                } else if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    authorisationResponse = "05";
                    switch (TransactionStatus.DECLINED) {
                    case UNKNOWN:
                    case INITIALIZED:
                        defaultTransaction.setStatus(TransactionStatus.INITIALIZED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        defaultTransaction.setStatus(TransactionStatus.PENDING);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        defaultTransaction.setStatus(TransactionStatus.APPROVED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        defaultTransaction.setStatus(TransactionStatus.ACCEPTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        defaultTransaction.setStatus(TransactionStatus.DECLINED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        defaultTransaction.setStatus(TransactionStatus.ERROR);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        defaultTransaction.setStatus(TransactionStatus.ABORTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }
                    PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)transaction.getPaymentDetails());
                    iccWrapper.setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(authorisationResponse))});
                } else {
                    switch (TransactionStatus.PENDING) {
                    case UNKNOWN:
                    case INITIALIZED:
                        defaultTransaction.setStatus(TransactionStatus.INITIALIZED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        defaultTransaction.setStatus(TransactionStatus.PENDING);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        defaultTransaction.setStatus(TransactionStatus.APPROVED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        defaultTransaction.setStatus(TransactionStatus.ACCEPTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        defaultTransaction.setStatus(TransactionStatus.DECLINED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        defaultTransaction.setStatus(TransactionStatus.ERROR);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        defaultTransaction.setStatus(TransactionStatus.ABORTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }
                    PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)transaction.getPaymentDetails());
                    iccWrapper.setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(authorisationResponse))});
                }

                // Refunds get no DCC schemes. For other transaction types, VISA and MASTERCARD are
                // set only when DCC_SUPPORTED is among the captured configuration's gateway
                // options.
                if (!transaction.getType().isRefund()) {
                    DefaultDccDetails dccDetails = (DefaultDccDetails) transaction.getDccDetails();
                    if (supportsDcc(mockConfiguration)) {
                        dccDetails.setSupportedSchemes(EnumSet.of(PaymentDetailsScheme.VISA, PaymentDetailsScheme.MASTERCARD));
                    }
                }

                // The processing details are the same fixed timestamp string and identifier on
                // every call, so they do not tell one processed transaction from another.
                DefaultProcessingDetails processingDetails = new DefaultProcessingDetails("2013-05-23 13:13:43", "96e433b0-cf74-11e2-8b8b-0800200c9a66");
                ((DefaultTransaction) transaction).setProcessingDetails(processingDetails);

                // The receipts are rendered after the status, ARPC data and processing details are
                // final, so they show the outcome chosen above.
                defaultTransaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(locale, defaultTransaction));
                defaultTransaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(locale, defaultTransaction));

                callback.success(transaction);

                return null;
            }
        });
    }

    /**
     * Submission reuses processTransaction with the provider's current locale, so the same gateway
     * behaviors decide the result. That includes OFFLINE mode giving ACCEPTED on early approval.
     */
    @Override
    public final void submitTransaction(final Transaction transaction, final TransactionResultCallback callback) {
        processTransaction(transaction, provider.getLocalizationToolbox().getLocale(), callback);
    }

    /**
     * Changes the passed transaction. A finalize or void failure behavior sets status ERROR before
     * failing. Otherwise the status becomes ACCEPTED offline or APPROVED online, capture follows
     * auto-capture, and new refund details mark the transaction as refundable.
     */
    @Override
    public final void refundTransaction(final Transaction transaction, final Locale locale, final TransactionResultCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The cast happens after the delay but before any behavior check, because both
                // failure branches also change the status on this object.
                DefaultTransaction defaultTransaction = (DefaultTransaction)transaction;

                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    // The switch is on the constant ERROR, so only the ERROR arm runs and the
                    // transaction ends with status ERROR and ERROR_INVALID_PROCESSOR_STATUS.
                    switch (TransactionStatus.ERROR) {
                    case UNKNOWN:
                    case INITIALIZED:
                        defaultTransaction.setStatus(TransactionStatus.INITIALIZED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        defaultTransaction.setStatus(TransactionStatus.PENDING);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        defaultTransaction.setStatus(TransactionStatus.APPROVED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        defaultTransaction.setStatus(TransactionStatus.ACCEPTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        defaultTransaction.setStatus(TransactionStatus.DECLINED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        defaultTransaction.setStatus(TransactionStatus.ERROR);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        defaultTransaction.setStatus(TransactionStatus.ABORTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }

                    callback.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID"));
                    return null;
                }

                // Both inconclusive behaviors, including INCONCLUSIVE_DURING_EXECUTE, also end
                // with status ERROR rather than INCONCLUSIVE, while the error type reported is
                // SERVER_TIMEOUT.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID
                        || configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    switch (TransactionStatus.ERROR) {
                    case UNKNOWN:
                    case INITIALIZED:
                        defaultTransaction.setStatus(TransactionStatus.INITIALIZED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        defaultTransaction.setStatus(TransactionStatus.PENDING);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        defaultTransaction.setStatus(TransactionStatus.APPROVED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        defaultTransaction.setStatus(TransactionStatus.ACCEPTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        defaultTransaction.setStatus(TransactionStatus.DECLINED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        defaultTransaction.setStatus(TransactionStatus.ERROR);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        defaultTransaction.setStatus(TransactionStatus.ABORTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }

                    callback.failure(transaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID"));
                    return null;
                }

                // The same mode-based choice as early approval in processTransaction: OFFLINE
                // gives ACCEPTED_WAITING_FOR_SUBMISSION, and any other mode gives APPROVED.
                switch (transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED) {
                case UNKNOWN:
                case INITIALIZED:
                    defaultTransaction.setStatus(TransactionStatus.INITIALIZED);
                    defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                    break;
                case PENDING:
                    defaultTransaction.setStatus(TransactionStatus.PENDING);
                    defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                    break;
                case APPROVED:
                    defaultTransaction.setStatus(TransactionStatus.APPROVED);
                    defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                    break;
                case ACCEPTED:
                    defaultTransaction.setStatus(TransactionStatus.ACCEPTED);
                    defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                    break;
                case DECLINED:
                    defaultTransaction.setStatus(TransactionStatus.DECLINED);
                    defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                    break;
                case ERROR:
                    defaultTransaction.setStatus(TransactionStatus.ERROR);
                    defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                    break;
                case INCONCLUSIVE:
                    defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                    defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                    break;
                case ABORTED:
                    defaultTransaction.setStatus(TransactionStatus.ABORTED);
                    defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                    break;
                }

                // Captured mirrors the transaction's auto-capture flag, so a transaction without
                // auto-capture comes back uncaptured after a successful refund.
                defaultTransaction.setCaptured(defaultTransaction.isAutoCapture());

                // New refund details allow both partial and full refunds through ANY_CARD, and
                // they replace any refund details the transaction carried before.
                DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.ANY_CARD));
                refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
                defaultTransaction.setRefundDetails(refundDetails);

                defaultTransaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(locale, defaultTransaction));
                defaultTransaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(locale, defaultTransaction));

                callback.success(transaction);

                return null;
            }
        });
    }

    /**
     * Uses the same failure handling as refundTransaction. On success, though, it leaves the
     * status as it was and adds no refund details; only the captured flag and the receipts change.
     */
    @Override
    public final void voidTransaction(final Transaction transaction, final Locale locale, final TransactionResultCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // ERROR_DURING_FINALIZE_OR_VOID sets status ERROR through the constant switch and
                // reports TRANSACTION_ERROR.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    switch (TransactionStatus.ERROR) {
                    case UNKNOWN:
                    case INITIALIZED:
                        defaultTransaction.setStatus(TransactionStatus.INITIALIZED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        defaultTransaction.setStatus(TransactionStatus.PENDING);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        defaultTransaction.setStatus(TransactionStatus.APPROVED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        defaultTransaction.setStatus(TransactionStatus.ACCEPTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        defaultTransaction.setStatus(TransactionStatus.DECLINED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        defaultTransaction.setStatus(TransactionStatus.ERROR);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        defaultTransaction.setStatus(TransactionStatus.ABORTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }

                    callback.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));

                    return null;
                }

                // As in refundTransaction, both inconclusive behaviors set status ERROR while the
                // error type reported is SERVER_TIMEOUT.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID
                        || configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    switch (TransactionStatus.ERROR) {
                    case UNKNOWN:
                    case INITIALIZED:
                        defaultTransaction.setStatus(TransactionStatus.INITIALIZED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        defaultTransaction.setStatus(TransactionStatus.PENDING);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        defaultTransaction.setStatus(TransactionStatus.APPROVED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        defaultTransaction.setStatus(TransactionStatus.ACCEPTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        defaultTransaction.setStatus(TransactionStatus.DECLINED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        defaultTransaction.setStatus(TransactionStatus.ERROR);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        defaultTransaction.setStatus(TransactionStatus.ABORTED);
                        defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }

                    callback.failure(transaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID"));

                    return null;
                }

                // Captured follows auto-capture here as well. Since the status is not touched, a
                // transaction that came in APPROVED still reads APPROVED in the callback.
                defaultTransaction.setCaptured(defaultTransaction.isAutoCapture());

                defaultTransaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(locale, defaultTransaction));
                defaultTransaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(locale, defaultTransaction));

                callback.success(transaction);

                return null;
            }
        });

    }

    /**
     * Creates a new transaction from the parameters and copies the referenced identifier onto it.
     * It refreshes whitelist and processing options, then sets DECLINED or APPROVED from the
     * gateway behavior. Unlike refunds and early approval, OFFLINE mode still yields APPROVED
     * here.
     */
    @Override
    public final void startTransaction(final TransactionParameters parameters, final Locale locale, final TransactionCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // In OFFLINE mode, any non-null amount fails with TRANSACTION_ERROR before a
                // transaction is created. A null amount lets the call go on.
                if (transactionMode == TransactionMode.OFFLINE && parameters.getAmount() != null) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Cannot partially refund an offline transaction"));
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);

                // The value is stored as the referenced transaction identifier, whereas
                // startRefund stores the same parameter as the transaction's own identifier.
                transaction.setReferencedTransactionIdentifier(parameters.getReferencedTransactionIdentifier());

                // MockBackend.this is needed because the local configuration holds the mock
                // configuration, while the whitelist belongs to the provider configuration.
                MockBackend.this.configuration.setWhitelistAccessories(whitelistMapper.getWhitelistAccessories(configuration.getWhitelistBehavior()));

                ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(mockConfiguration);
                MockBackend.this.configuration.setProcessingOptionsContainer(processingOptions);

                // Only DECLINE declines. Every other behavior, including the error and
                // inconclusive ones, approves with code APPROVED, because this method has no
                // failure branch for them.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    switch (TransactionStatus.DECLINED) {
                    case UNKNOWN:
                    case INITIALIZED:
                        transaction.setStatus(TransactionStatus.INITIALIZED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        transaction.setStatus(TransactionStatus.PENDING);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        transaction.setStatus(TransactionStatus.APPROVED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        transaction.setStatus(TransactionStatus.ACCEPTED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        transaction.setStatus(TransactionStatus.DECLINED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        transaction.setStatus(TransactionStatus.ERROR);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        transaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        transaction.setStatus(TransactionStatus.ABORTED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }
                } else {
                    switch (TransactionStatus.APPROVED) {
                    case UNKNOWN:
                    case INITIALIZED:
                        transaction.setStatus(TransactionStatus.INITIALIZED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        transaction.setStatus(TransactionStatus.PENDING);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        transaction.setStatus(TransactionStatus.APPROVED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        transaction.setStatus(TransactionStatus.ACCEPTED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        transaction.setStatus(TransactionStatus.DECLINED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        transaction.setStatus(TransactionStatus.ERROR);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        transaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        transaction.setStatus(TransactionStatus.ABORTED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }
                }


                // The receipts follow the status, so they show DECLINED or APPROVED.
                transaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(locale, transaction));
                transaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(locale, transaction));

                callback.success(transaction);

                return null;
            }
        });
    }

    /**
     * Returns a transaction that stands for an already refunded original. Its identifier is the
     * referenced identifier, its status is ACCEPTED or APPROVED by mode, and its refund details
     * hold one refund entry for the full amount.
     */
    @Override
    public final void startRefund(final TransactionParameters parameters, final Locale locale, final TransactionCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {

                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Same guard as startTransaction: in OFFLINE mode only a null amount may proceed,
                // so an offline refund is always for the full amount.
                if (transactionMode == TransactionMode.OFFLINE && parameters.getAmount() != null) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Cannot partially refund an offline transaction"));
                    return null;
                }

                // DECLINE fails with TRANSACTION_DECLINED before any transaction exists, so in
                // that case no whitelist or processing options are written.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_DECLINED, "Refund was declined"));
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);

                // The returned transaction takes the referenced identifier as its own identifier,
                // so the caller gets it back under the original's identifier.
                transaction.setIdentifier(parameters.getReferencedTransactionIdentifier());

                MockBackend.this.configuration.setWhitelistAccessories(whitelistMapper.getWhitelistAccessories(configuration.getWhitelistBehavior()));

                ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(mockConfiguration);
                MockBackend.this.configuration.setProcessingOptionsContainer(processingOptions);

                // refundStatus is kept in a variable and reused for the refund entry below, so the
                // parent and the entry share ACCEPTED offline or APPROVED online.
                TransactionStatus refundStatus = transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;
                switch (refundStatus) {
                case UNKNOWN:
                case INITIALIZED:
                    transaction.setStatus(TransactionStatus.INITIALIZED);
                    transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                    break;
                case PENDING:
                    transaction.setStatus(TransactionStatus.PENDING);
                    transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                    break;
                case APPROVED:
                    transaction.setStatus(TransactionStatus.APPROVED);
                    transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                    break;
                case ACCEPTED:
                    transaction.setStatus(TransactionStatus.ACCEPTED);
                    transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                    break;
                case DECLINED:
                    transaction.setStatus(TransactionStatus.DECLINED);
                    transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                    break;
                case ERROR:
                    transaction.setStatus(TransactionStatus.ERROR);
                    transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                    break;
                case INCONCLUSIVE:
                    transaction.setStatus(TransactionStatus.INCONCLUSIVE);
                    transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                    break;
                case ABORTED:
                    transaction.setStatus(TransactionStatus.ABORTED);
                    transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                    break;
                }

                // The single refund entry copies amount and currency from the parent, so it covers
                // the full amount. Its identifier is a new random UUID on each call.
                DefaultRefundTransaction refundTransaction = new DefaultRefundTransaction();

                refundTransaction.setStatus(refundStatus);
                refundTransaction.setAmount(transaction.getAmount());
                refundTransaction.setCurrency(transaction.getCurrency());
                refundTransaction.setCode(RefundTransactionCode.REFUND_AFTER_CLEARING);
                // The refund entry is typed REFUND with code REFUND_AFTER_CLEARING.
                refundTransaction.setType(TransactionType.REFUND);
                refundTransaction.setIdentifier(UUID.randomUUID().toString());

                // REFUNDED with an empty process set leaves no further refund route open.
                // singletonList makes the list of refund entries immutable.
                DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDED);
                refundDetails.setRefundDetailsProcesses(EnumSet.<RefundDetailsProcess>noneOf(RefundDetailsProcess.class));
                refundDetails.setRefundTransactions(Collections.singletonList(refundTransaction));
                transaction.setRefundDetails(refundDetails);

                transaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(locale, transaction));
                transaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(locale, transaction));

                callback.success(transaction);

                return null;
            }
        });
    }

    /**
     * Only ERROR_DURING_EXECUTE fails. Every other gateway behavior returns a new captured
     * transaction with status APPROVED, and the referenced transaction identifier goes to the
     * factory as its third argument.
     */
    @Override
    public final void startPreAuth(final TransactionParameters parameters, final Locale locale, final TransactionCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                // The whole body sits inside the try, so an interrupt during the delay skips all
                // further work and fails with SERVER_UNAVAILABLE. The earlier methods print the
                // interrupt and carry on instead.
                try {
                    Thread.sleep(configuration.getDelayLong());

                    if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                        callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                        return null;
                    }

                    DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, parameters.getReferencedTransactionIdentifier(), transactionMode);
                    // Marked captured whatever the parameters say, before the status is set.
                    transaction.setCaptured(true);

                    switch (TransactionStatus.APPROVED) {
                    case UNKNOWN:
                    case INITIALIZED:
                        transaction.setStatus(TransactionStatus.INITIALIZED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        transaction.setStatus(TransactionStatus.PENDING);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        transaction.setStatus(TransactionStatus.APPROVED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        transaction.setStatus(TransactionStatus.ACCEPTED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        transaction.setStatus(TransactionStatus.DECLINED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        transaction.setStatus(TransactionStatus.ERROR);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        transaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        transaction.setStatus(TransactionStatus.ABORTED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }

                    transaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(locale, transaction));
                    transaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(locale, transaction));

                    callback.success(transaction);
                } catch (InterruptedException e) {
                    callback.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Interrupted"));
                }

                return null;
            }
        });
    }

    /**
     * Returns a new transaction for a base amount of ten in the caller's currency, with the
     * caller's amount added as an adjusted tip. For example, an amount of 2.50 gives a total of
     * 12.50 and an included tip of 2.50.
     */
    @Override
    public final void startReversal(final TransactionParameters parameters, final Locale locale, final TransactionCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());

                    if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                        callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                        return null;
                    }

                    // TransactionMode.ONLINE is passed explicitly, so the backend's mode has no
                    // effect here. The referenced identifier is the factory's third argument, as
                    // in startPreAuth, and the transaction is built as tip adjustable.
                    DefaultTransaction transaction = transactionFactory.createTransaction(new TransactionParameters.Builder().charge(BigDecimal.TEN, parameters.getCurrency()).subject("mockSubject").customIdentifier(
                            "mockCustomIdentifier").tipAdjustable(true).build(), null, parameters.getReferencedTransactionIdentifier(), TransactionMode.ONLINE);

                    DefaultTransactionDetails details = (DefaultTransactionDetails)transaction.getDetails();

                    // parameters.getAmount() must not be null, since BigDecimal.add throws
                    // NullPointerException on null and only InterruptedException is caught here.
                    transaction.setAmount(transaction.getAmount().add(parameters.getAmount()));
                    // The tip is marked ADJUSTED and also recorded on its own, so the total and
                    // the included tip always differ by the base of ten.
                    details.setTipAdjustStatus(TipAdjustStatus.ADJUSTED);
                    details.setIncludedTipAmount(parameters.getAmount());

                    switch (TransactionStatus.APPROVED) {
                    case UNKNOWN:
                    case INITIALIZED:
                        transaction.setStatus(TransactionStatus.INITIALIZED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR);
                        break;
                    case PENDING:
                        transaction.setStatus(TransactionStatus.PENDING);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);
                        break;
                    case APPROVED:
                        transaction.setStatus(TransactionStatus.APPROVED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.APPROVED);
                        break;
                    case ACCEPTED:
                        transaction.setStatus(TransactionStatus.ACCEPTED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
                        break;
                    case DECLINED:
                        transaction.setStatus(TransactionStatus.DECLINED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_PROCESSOR);
                        break;
                    case ERROR:
                        transaction.setStatus(TransactionStatus.ERROR);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS);
                        break;
                    case INCONCLUSIVE:
                        transaction.setStatus(TransactionStatus.INCONCLUSIVE);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT);
                        break;
                    case ABORTED:
                        transaction.setStatus(TransactionStatus.ABORTED);
                        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                        break;
                    }

                    transaction.setCustomerReceipt(receiptBuilder.createCustomerReceipt(locale, transaction));
                    transaction.setMerchantReceipt(receiptBuilder.createMerchantReceipt(locale, transaction));

                    callback.success(transaction);
                } catch (InterruptedException e) {
                    callback.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Interrupted"));
                }

                return null;
            }
        });
    }

    /**
     * Waits the short delay and then reports success to the listener, with this backend and a null
     * result. Nothing in the mock configuration makes it fail, and an interrupt is printed before
     * success still follows.
     */
    @Override
    public final void synchronize(final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                listener.onOperationSuccess(MockBackend.this, null);
                return null;
            }
        });
    }

    /**
     * Works like synchronize: a short delay, then success with a null result, whatever the metrics
     * list holds.
     */
    @Override
    public final void sendMetrics(final List<BackendMetricsDTO> metrics, final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {

        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                listener.onOperationSuccess(MockBackend.this, null);
                return null;
            }
        });
    }

    /**
     * Fails only when SynchronizeConfigurationBehavior is ERROR, reporting SERVER_UNAVAILABLE.
     * Otherwise it answers with a new configuration token, an empty token bundle and merchant
     * details built by MockMerchantDetailsFactory.
     */
    @Override
    public final void fetchConfiguration(final Locale locale, final ConfigurationCallback callback) {

        Task.callInBackground(new Callable<Object>() {

            @Override
            public final Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (configuration.getSynchronizeConfigurationBehavior() == MockConfiguration.SynchronizeConfigurationBehavior.ERROR) {
                    callback.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Mocked SynchronizeConfigurationBehavior.ERROR"));
                    return null;
                }

                MerchantDetails merchantDetails;
                List<ConfigurationToken> entrypointSecurityBundle;
                ConfigurationToken token;
                {
                    new UuidHelper();

                    // The token wraps a random UUID created on each call, so successive fetches
                    // hand out different tokens.
                    token = new ConfigurationToken(UUID.randomUUID().toString());
                    // The bundle list is never filled, so callers receive an empty list rather
                    // than null.
                    entrypointSecurityBundle = new ArrayList<ConfigurationToken>();

                    MockMerchantDetailsFactory merchantDetailsFactory = new MockMerchantDetailsFactory();
                    merchantDetails = merchantDetailsFactory.createMerchantDetails();

                }

                callback.success(token, entrypointSecurityBundle, merchantDetails);
                return null;
            }
        });
    }

    /**
     * Answers from SubmitTransactionsBatchBehavior. SUCCESS and PENDING_MANUAL_REVIEW each return
     * a one-element list, with the status code APPROVED or
     * ERROR_TRANSACTION_PENDING_MANUAL_REVIEW, and ERROR fails with SERVER_UNAVAILABLE.
     */
    @Override
    public final void fetchSubmittedTransactions(final String bundle, final List<Transaction> transactionList, final SubmittedTransactionsCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                // The short delay is used here, as in the other housekeeping calls, while the
                // transaction operations above use the long delay.
                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                List submittedTransactionList = new ArrayList<>();
                MockConfiguration.SubmitTransactionsBatchBehavior behavior = configuration.getSubmitTransactionBehavior();
                switch (behavior) {
                case SUCCESS:
                    submittedTransactionList.add(MockTransactionFactory.createSubmittedTransaction(TransactionStatusDetailsCodes.APPROVED));
                    callback.success(submittedTransactionList);
                    break;
                case ERROR:
                    callback.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Mocked SubmitTransactionsBatchBehavior.ERROR"));
                    break;
                case PENDING_MANUAL_REVIEW:
                    submittedTransactionList.add(MockTransactionFactory.createSubmittedTransaction(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW));
                    callback.success(submittedTransactionList);
                    break;
                }

                return null;
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike the other operations. It builds a separate transaction
     * with the same amount, currency and mode and fills that transaction's DCC details. The code
     * here only reads the passed transaction, and the callback receives the separate one.
     */
    @Override
    public final void requestDccChoice(final Transaction transaction, final DccCallback dccCallback) {
        DefaultTransaction transactionForDcc = new MockTransactionFactory(new DefaultPaymentDetailsFactory()).createTransaction(new TransactionParameters.Builder()
                .charge(transaction.getAmount(), transaction.getCurrency()).build(), null, null, transaction.getMode());
        DefaultDccDetails details = (DefaultDccDetails) transactionForDcc.getDccDetails();

        MockConfiguration configuration = this.mockConfiguration;

        // Without DCC_SUPPORTED, the lookup status is NOT_SUCCESSFUL and no schemes are set,
        // whatever the lookup behavior.
        if (supportsDcc(configuration)) {
            switch (configuration.getDccLookupBehavior()) {
            case SUCCESSFUL:
                // The converted amount, markup and rate are fixed and do not depend on the
                // original amount: every successful lookup offers 2.13 USD with a markup of 1.41.
                details.setConvertedAmount(new BigDecimal("2.13"));
                details.setConvertedCurrency(Currency.USD);
                details.setMarkup(new BigDecimal("1.41"));
                details.setRate(new BigDecimal("2.13"));

                BigDecimal amountOriginal = transactionForDcc.getAmount();
                BigDecimal amountConverted = details.getConvertedAmount();

                Currency originalCurrency = transactionForDcc.getCurrency();
                Currency convertedCurrency = details.getConvertedCurrency();

                BigDecimal dccMarkup = details.getMarkup();

                // hint reads as "1 <original> = <rate> <converted>"
                BigDecimal exchangeRate = amountOriginal.divide(amountOriginal, 4, RoundingMode.HALF_UP);
                // exchangeRate is the original amount divided by itself, which is 1.0000.
                // targetExchangeRate is the converted amount over the original at four places,
                // rounded HALF_UP, so an original of 10.00 gives 0.2130. An original of zero makes
                // divide throw ArithmeticException.
                BigDecimal targetExchangeRate = amountConverted.divide(amountOriginal, 4, RoundingMode.HALF_UP);

                // For an original of 10.00 in EUR, the hint shows the formatted 1.0000 EUR, then
                // the formatted 0.2130 USD, then Int'l Margin 1.41%. The rates go through
                // CurrencyWrapper and the markup through a DecimalFormat for the default locale.
                details.setConversionHint(String.format("%s %s = %s %s, Int'l Margin %s%%", formatAmount(exchangeRate, originalCurrency), originalCurrency, formatAmount(targetExchangeRate, convertedCurrency),
                        convertedCurrency, new DecimalFormat().format(dccMarkup)));
                // A successful lookup records NOT_APPLIED as status details together with the
                // SUCCESSFUL lookup status.
                details.setStatusDetails(DccStatusDetails.NOT_APPLIED);
                details.setDccLookupStatus(DccLookupStatus.SUCCESSFUL);
                break;
            case SAME_CURRENCY:
                details.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
                details.setDccLookupStatus(DccLookupStatus.SAME_CURRENCY);
                break;
            case NOT_SUCCESSFUL:
                details.setStatusDetails(DccStatusDetails.NOT_APPLIED);
                details.setDccLookupStatus(DccLookupStatus.NOT_SUCCESSFUL);
                break;
            // Any other lookup behavior, ERROR included, leaves status details and lookup status
            // as the factory created them. The supported schemes below are still set.
            default:
                break;
            }
            details.setSupportedSchemes(EnumSet.of(PaymentDetailsScheme.VISA, PaymentDetailsScheme.MASTERCARD));
        } else {
            details.setDccLookupStatus(DccLookupStatus.NOT_SUCCESSFUL);
        }

        // The ERROR lookup behavior is tested outside the DCC_SUPPORTED check, so it calls
        // skipped() even when DCC is unsupported, and success is not called in that case.
        if (mockConfiguration.getDccLookupBehavior() == MockConfiguration.DccLookupBehavior.ERROR) {
            DefaultMposError error = new DefaultMposError(ErrorType.SERVER_ERROR);
            dccCallback.skipped();
        } else {
            dccCallback.success(transactionForDcc, transactionForDcc.getDccDetails());
        }
    }

    /**
     * True only when DCC_SUPPORTED is among the gateway options of the configuration passed in.
     * Callers pass either the captured mockConfiguration field or the instance fetched inside the
     * call.
     */
    private static boolean supportsDcc(MockConfiguration configuration) {
        return (configuration.getGatewayOptions().contains(MockConfiguration.GatewayOptions.DCC_SUPPORTED));
    }

    /**
     * Formats with the rules of the given currency through CurrencyWrapper. It is used only for
     * the two rates in the DCC conversion hint.
     */
    private static String formatAmount(final BigDecimal amount, final Currency currency) {
        return new CurrencyWrapper(currency).formatAmount(amount);
    }

}
