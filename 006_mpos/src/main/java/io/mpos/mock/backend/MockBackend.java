/*
 * Simulates the payment gateway behind TransactionService: most operations wait a configured delay
 * on a Bolts background task, then answer their callback with a locally built transaction, error,
 * token or metrics result. The outcome is chosen from the DefaultMockConfiguration singleton,
 * which is read at call time, so tests steer results by changing it before the call. Transactions
 * come from TransactionFactory and get their status from applyStatus or setStatusWithCode, and
 * receipts are generated after the status is set so they show final values. Setup calls write the
 * whitelist and processing options into the provider configuration, while accepted transactions,
 * synced batches and metrics are written to OfflineStorage repositories.
 */
package io.mpos.mock.backend;

import bolts.Task;

import io.mpos.core.TransactionService;
import io.mpos.mock.support.AccessoryWhitelistFactory;
import io.mpos.mock.support.MockMerchantDetailsFactory;
import io.mpos.mock.support.MockProcessingOptionsFactory;
import io.mpos.mock.support.MockReceiptFactory;
import io.mpos.mock.support.TransactionFactory;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.emv.storage.OfflineStorage;
import io.mpos.emv.network.sydatra.backend.metrics.keys.MetricsKeys;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.core.network.gateway.support.format.ExpiryDateFormat;
import io.mpos.network.sydatra.support.FailureContinuation;
import io.mpos.processes.TransactionSupportHelper;
import io.mpos.storage.mock.MockMetricsStorage;
import io.mpos.storage.mock.MockTransactionStorage;
import io.mpos.provider.service.callback.AccountCallback;
import io.mpos.provider.service.callback.CapabilitiesCallback;
import io.mpos.provider.service.callback.CompletionCallback;
import io.mpos.provider.service.callback.InitiationCallback;
import io.mpos.provider.service.callback.SignatureCallback;
import io.mpos.provider.service.callback.SubmitCallback;
import io.mpos.provider.service.callback.SyncCallback;
import io.mpos.provider.service.callback.TermsCallback;
import io.mpos.provider.service.callback.TransactionCapabilitiesCallback;
import io.mpos.provider.service.callback.TransactionPreparedCallback;
import io.mpos.provider.service.callback.TransactionReportCallback;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AdditionalAccessoryCapabilities;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.PaymentDetailsAlternativePaymentMethodWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultGiftCardDetails;
import io.mpos.shared.transactions.DefaultProcessingDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.DefaultTransactionVerificationResults;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatusDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionVerificationResult;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Mock implementation of a Backend which mocks server's responses. It can be configured through MockConfiguration.
 */
public class MockBackend extends TransactionService {

    /**
     * Tag passed to every Log call in this class.
     */
    private static final String logTag = MockBackend.class.getSimpleName();

    /**
     * Keeps four significant digits, rounding toward negative infinity, for the 80 percent partial
     * approvals. It counts significant digits, not decimal places: 1234.56 times 0.8 is
     * 987.648..., which rounds down to 987.6, while 12.34 gives 9.872.
     */
    private static final MathContext roundingContext = new MathContext(4, RoundingMode.FLOOR);
    /**
     * Built from the provider's payment details factory and used for every transaction here except
     * the DCC lookup copy, which gets its own factory.
     */
    private TransactionFactory transactionFactory;
    /**
     * Produces the customer and merchant receipts attached by generateReceipts.
     */
    private MockReceiptFactory receiptFactory;
    /**
     * Turns the configured whitelist behavior into the accessory whitelist stored on the provider
     * configuration.
     */
    private AccessoryWhitelistFactory whitelistMapper;
    /**
     * Builds the processing options container from the mockConfiguration field; setup calls store
     * the result on the provider configuration.
     */
    private MockProcessingOptionsFactory processingOptionsFactory;
    /**
     * Fixed at construction. OFFLINE turns successful results into ACCEPTED instead of APPROVED
     * and makes refund calls reject parameters that carry an amount. It also disables the
     * partial-approval branch of startTransaction, which requires ONLINE.
     */
    private TransactionMode transactionMode;
    /**
     * Singleton fetched at construction and fetched again by abortTransaction. reportTransaction,
     * applySupportedSchemes and the processing options calls read this field, while most
     * operations fetch the singleton anew into a local variable.
     */
    private MockConfiguration mockConfiguration;
    /**
     * Provider configuration that receives the whitelist and processing options. The constructor's
     * cast requires the passed Configuration to be an AbstractConfiguration, otherwise it throws
     * ClassCastException.
     */
    private AbstractConfiguration configuration;
    /**
     * Offline storage. Its transaction repository receives accepted and synced transactions, and
     * its metrics service receives uploaded metrics. The sync and metrics paths cast these to the
     * mock storage types.
     */
    private OfflineStorage connector;

    /**
     * Only wires the factories to the given provider; nothing is contacted here. Later behavior
     * depends on the mode passed here and on the mock configuration singleton.
     */
    public MockBackend(Provider provider, TransactionMode transactionMode, Configuration configuration, OfflineStorage connector) {
        super(provider);
        this.transactionMode = transactionMode;
        this.connector = connector;
        this.transactionFactory = new TransactionFactory(provider.getPaymentDetailsFactory());
        this.receiptFactory = new MockReceiptFactory();
        this.whitelistMapper = new AccessoryWhitelistFactory(provider);
        this.processingOptionsFactory = new MockProcessingOptionsFactory();
        this.mockConfiguration = DefaultMockConfiguration.getInstance();
        this.configuration = (AbstractConfiguration) configuration;
    }

    /**
     * Simulates registering a transaction for an accessory. It configures the singleton for the
     * request, waits, and fails on the two register-related behaviors. Otherwise it returns a new
     * transaction together with AdditionalAccessoryCapabilities built from false.
     */
    @Override
    public void connectAccessory(final TransactionParameters parameters, final AccessoryDetails accessoryDetails, final CapabilitiesCallback callback) {

        Log.t(logTag, "Backend!registerTransaction");

        // The work runs on a Bolts background thread, so the method returns at once and the
        // callback fires off the caller's thread.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                DefaultMockConfiguration configuration = (DefaultMockConfiguration) DefaultMockConfiguration.getInstance();
                // Both configure calls mutate the shared singleton from the request's amount and
                // subject before any behavior is read below, so behaviors that depend on amount or
                // gift card take effect for this same call.
                configuration.configureForAmount(parameters.getAmount());
                configuration.configureForGiftCard(parameters.getSubject(), parameters.getAmount());

                try {
                    // Simulated latency. An interrupt only prints the stack trace, and processing
                    // then continues as if the sleep had finished.
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Register failures return before any transaction is built, so no whitelist or
                // processing options are written on this path.
                if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ERROR_DURING_REGISTER)) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_REGISTER"));
                    return null;
                } else if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ACCESSORY_NOT_WHITELISTED)) {
                    callback.failure(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Mocked ProcessingBehaviour.ACCESSORY_NOT_WHITELISTED"));
                    return null;
                }
                // The session and referenced identifiers are null because a freshly registered
                // transaction has neither.
                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);
                // The whitelist is stored on the shared provider configuration before success is
                // reported, so it is in place when the callback runs.
                MockBackend.this.configuration.setWhitelistAccessories(whitelistMapper.createWhitelist(configuration.getWhitelistBehavior()));
                applySupportedSchemes(transaction);
                // With DCC_SUPPORTED, the new transaction starts with DCC marked NOT_APPLIED. The
                // cast assumes the factory attached DefaultDccDetails.
                if (supportsDcc(configuration)) {
                    DefaultDccDetails dccDetails = (DefaultDccDetails) transaction.getDccDetails();
                    dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED);
                }
                ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(mockConfiguration);
                MockBackend.this.configuration.setProcessingOptionsContainer(processingOptions);
                callback.success(transaction, new AdditionalAccessoryCapabilities(false));
                return null;
            }
        });
    }

    /**
     * Looks up a session on a background thread; the second argument is not used. Callers must
     * pass a non-null identifier, because a switch on a null String throws NullPointerException;
     * fetchLocalizedCapabilities substitutes a default instead.
     */
    @Override
    public void fetchCapabilities(final String sessionIdentifier, final String ignored, final TransactionCapabilitiesCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                lookupSession(sessionIdentifier, callback);
                return null;
            }
        });
    }

    /**
     * Builds the transaction for a session identifier. Known identifiers choose Alipay barcode or
     * a gift-card transaction type, and the configured behavior may fail the lookup; otherwise the
     * callback receives the transaction. It returns true only when a failure was reported.
     */
    private boolean lookupSession(final String sessionIdentifier, final TransactionCapabilitiesCallback callback) {
        DefaultMockConfiguration configuration = (DefaultMockConfiguration) DefaultMockConfiguration.getInstance();
        // Lookups always configure for SAMPLE_AMOUNT, which is the same amount the parameters
        // built next use.
        configuration.configureForAmount(DefaultMockConfiguration.SAMPLE_AMOUNT);

        TransactionParameters parameters = createLookupParameters();
        // The UNKNOWN scheme and source remain for gift-card and unrecognized identifiers; only
        // the Alipay identifier replaces them.
        io.mpos.paymentdetails.PaymentDetailsScheme scheme = PaymentDetailsScheme.UNKNOWN;
        io.mpos.paymentdetails.PaymentDetailsSource source = PaymentDetailsSource.UNKNOWN;

        switch (sessionIdentifier) {
            // The workflow type is stored on the shared singleton, not locally, and is read back
            // after the delay when the transaction is built.
            case "alipaySessionIdentifier":
                configuration.setWorkflowTypeForSessionLookups(TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD);
                scheme = PaymentDetailsScheme.ALIPAY;
                source = PaymentDetailsSource.BARCODE;
                break;
            // Each gift-card case casts the parameters to DefaultTransactionParameters to call
            // setType. The new type replaces the CHARGE type set by createLookupParameters, while
            // the amount stays SAMPLE_AMOUNT.
            case "chargeGiftCardSessionIdentifier":
                configuration.setWorkflowTypeForSessionLookups(TransactionWorkflowType.GIFT_CARD);
                ((DefaultTransactionParameters) parameters).setType(TransactionType.CHARGE);
                break;
            case "activationGiftCardSessionIdentifier":
                configuration.setWorkflowTypeForSessionLookups(TransactionWorkflowType.GIFT_CARD);
                ((DefaultTransactionParameters) parameters).setType(TransactionType.ACTIVATION);
                break;
            case "cashoutGiftCardSessionIdentifier":
                configuration.setWorkflowTypeForSessionLookups(TransactionWorkflowType.GIFT_CARD);
                ((DefaultTransactionParameters) parameters).setType(TransactionType.CASHOUT);
                break;
            case "balanceInquiryGiftCardSessionIdentifier":
                configuration.setWorkflowTypeForSessionLookups(TransactionWorkflowType.GIFT_CARD);
                ((DefaultTransactionParameters) parameters).setType(TransactionType.BALANCE_INQUIRY);
                break;
            // Unknown identifiers, including the default used for a null one, still succeed. The
            // transaction keeps UNKNOWN scheme and source and whatever workflow type the singleton
            // already holds.
            default:
                Log.w(logTag, "no behavior found for session identifier: " + sessionIdentifier);
        }

        try {
            Thread.sleep(configuration.getDelayLong());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // INCONCLUSIVE_DURING_EXECUTE is also honored at lookup and reported as SERVER_TIMEOUT.
        // Both failures pass the identifier back so the caller can match the response.
        if (MockConfiguration.GatewayBehavior.ERROR_DURING_LOOKUP.equals(configuration.getGatewayBehavior())) {
            return reportLookupFailure(sessionIdentifier, callback, new DefaultMposError(ErrorType.SERVER_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_LOOKUP"));
        } else if (MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE.equals(configuration.getGatewayBehavior())) {
            return reportLookupFailure(sessionIdentifier, callback, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked ProcessingBehaviour.INCONCLUSIVE_DURING_EXECUTE"));
        }

        // Unlike connectAccessory, the session identifier is passed to the factory, so the
        // transaction carries it.
        DefaultTransaction transaction = transactionFactory.createTransaction(parameters, sessionIdentifier, null, transactionMode);
        ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(mockConfiguration);
        MockBackend.this.configuration.setProcessingOptionsContainer(processingOptions);
        // The cast assumes the factory attached DefaultPaymentDetails. The workflow type is
        // written both on the payment details and on the transaction so the two agree.
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        paymentDetails.setWorkflowType(configuration.getWorkflowTypeForSessionLookups());
        paymentDetails.setScheme(scheme);
        paymentDetails.setSource(source);
        transaction.setWorkflow(configuration.getWorkflowTypeForSessionLookups());

        applySupportedSchemes(transaction);
        callback.success(sessionIdentifier, transaction, new AdditionalAccessoryCapabilities(false));

        return false;
    }

    /**
     * Fixed lookup parameters: SAMPLE_AMOUNT in EUR with a constant subject and custom identifier.
     * Looked-up transactions therefore differ only in type, workflow and scheme.
     */
    private TransactionParameters createLookupParameters() {
        return new TransactionParameters.Builder()
                .charge(DefaultMockConfiguration.SAMPLE_AMOUNT, io.mpos.transactions.Currency.EUR)
                .subject("mock subject")
                .customIdentifier("mockcustomIdentifier")
                .build();
    }

    /**
     * Reports the failure together with its identifier and returns true, so lookupSession can
     * return the result of this call directly.
     */
    private boolean reportLookupFailure(String sessionIdentifier, TransactionCapabilitiesCallback callback, DefaultMposError throwable) {
        callback.failure(sessionIdentifier, throwable);
        return true;
    }

    /**
     * The locale is not used. The identifier "timeoutTransactionId" bypasses the configuration: it
     * waits a fixed 2000 ms, then fails with SERVER_TIMEOUT. A null identifier becomes
     * "defaultSessionId", which lookupSession treats as unrecognized.
     */
    @Override
    public void fetchLocalizedCapabilities(final String sessionIdentifier, Locale userLocale, final TransactionCapabilitiesCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws InterruptedException {
                if ("timeoutTransactionId".equals(sessionIdentifier)) {
                    // This sleep is not caught locally. An interrupt leaves call() as an exception
                    // that the Bolts task records as its error, and the callback is not invoked.
                    Thread.sleep(2000);
                    callback.failure(sessionIdentifier, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Server timeout, error=could not read from socket"));
                } else if (sessionIdentifier == null) {
                    lookupSession("defaultSessionId", callback);
                } else {
                    lookupSession(sessionIdentifier, callback);
                }
                return null;
            }
        });
    }

    /**
     * Simulates authorization of an account-based payment. Error behaviors fail first, and then
     * the scheme decides how the transaction is filled. Schemes other than CYBERSOURCE_TOKEN,
     * ALIPAY and WECHAT_PAY leave the transaction unchanged and still report success. The locale
     * is not used.
     */
    @Override
    public void authorizeAccount(final Transaction transaction, final AccountParameters parameters, final Locale userLocale, final AccountCallback callback) {

        Log.t(logTag, "Backend!executeTransaction1");

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // The cast requires the caller's transaction to be a DefaultTransaction.
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                DefaultMockConfiguration configuration = (DefaultMockConfiguration) DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The ERROR and INCONCLUSIVE behaviors set the matching status before failing,
                // whereas ACCESSORY_NOT_WHITELISTED fails without touching the status.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                    defaultTransaction.setStatus(TransactionStatus.ERROR);
                    callback.failure(defaultTransaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                    return null;
                }
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    defaultTransaction.setStatus(TransactionStatus.INCONCLUSIVE);
                    callback.failure(defaultTransaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked ProcessingBehaviour.INCONCLUSIVE_DURING_EXECUTE"));
                    return null;
                } else if (configuration.getGatewayBehavior().equals(MockConfiguration.GatewayBehavior.ACCESSORY_NOT_WHITELISTED)) {
                    callback.failure(defaultTransaction, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Mocked ProcessingBehaviour.ACCESSORY_NOT_WHITELISTED"));
                    return null;
                }

                // An enum switch on a null scheme throws NullPointerException, so the parameters
                // must carry a scheme.
                switch (parameters.getScheme()) {
                    case CYBERSOURCE_TOKEN:
                        // The token flow replaces the transaction's payment details with new ones
                        // holding the requested scheme and source. Unlike the wallet branch, it
                        // does not mark the transaction captured.
                        DefaultPaymentDetails extraScheme = new DefaultPaymentDetails();
                        extraScheme.setScheme(parameters.getScheme());
                        extraScheme.setSource(parameters.getSource());
                        extraScheme.setWorkflowType(TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD);
                        defaultTransaction.setWorkflow(TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD);
                        // The wrapper is built only to set the shopper account identifier on
                        // extraScheme and is then discarded.
                        new PaymentDetailsAlternativePaymentMethodWrapper(extraScheme).setAccountNumber(parameters.getShopperAccountIdentifier());

                        defaultTransaction.setPaymentDetails(extraScheme);

                        // Every behavior other than DECLINE approves here, including
                        // APPROVE_PARTIALLY, which startTransaction handles differently.
                        if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                            defaultTransaction.setStatus(TransactionStatus.DECLINED);
                            defaultTransaction.setStatusDetails(new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.DECLINED_PROCESSOR, "Mocked GatewayBehavior.DECLINE", "Mocked GatewayBehavior.DECLINE"));
                        } else {
                            defaultTransaction.setStatus(TransactionStatus.APPROVED);
                            defaultTransaction.setStatusDetails(new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.APPROVED, "", ""));
                        }
                        break;
                    case ALIPAY:
                    case WECHAT_PAY:
                        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
                        paymentDetails.setScheme(parameters.getScheme());
                        paymentDetails.setSource(parameters.getSource());
                        paymentDetails.setWorkflowType(TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD);
                        new PaymentDetailsAlternativePaymentMethodWrapper(paymentDetails).setAccountNumber(parameters.getShopperAccountIdentifier());

                        // ONLINE approval gives CUSTOMER_DEVICE verification and, below, a PENDING
                        // status waiting for the processor. Any other approval behavior gives NONE
                        // and a final status.
                        if(configuration.getAlternativePaymentApprovalBehavior() == MockConfiguration.AlternativePaymentApprovalBehavior.ONLINE)
                            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE);
                        else
                            paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

                        defaultTransaction.setWorkflow(TransactionWorkflowType.ALTERNATIVE_PAYMENT_METHOD);
                        defaultTransaction.setPaymentDetails(paymentDetails);
                        // Wallet payments are marked captured in every outcome, including PENDING
                        // and DECLINED.
                        defaultTransaction.setCaptured(true);

                        if (configuration.getAlternativePaymentApprovalBehavior() == MockConfiguration.AlternativePaymentApprovalBehavior.ONLINE) {
                            defaultTransaction.setStatus(TransactionStatus.PENDING);
                            defaultTransaction.setStatusDetails(new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.PENDING_WAITING_FOR_PROCESSOR, "waiting for approval", "waiting for approval"));
                        } else {
                            // Only DECLINE declines. Every other gateway behavior that passed the
                            // error checks above approves.
                            if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                                defaultTransaction.setStatus(TransactionStatus.DECLINED);
                                defaultTransaction.setStatusDetails(new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.DECLINED_PROCESSOR, "Mocked GatewayBehavior.DECLINE", "Mocked GatewayBehavior.DECLINE"));
                            } else {
                                defaultTransaction.setStatus(TransactionStatus.APPROVED);
                                defaultTransaction.setStatusDetails(new DefaultTransactionStatusDetails(TransactionStatusDetailsCodes.APPROVED, "", ""));
                            }
                        }
                    default:
                        break;
                }
                // Success is reported on every path that reaches this line, including DECLINED and
                // PENDING; the outcome is carried by the status on the transaction.
                callback.success(defaultTransaction);
                return null;
            }
        });
    }

    /**
     * Verification behaves exactly like authorization, including status changes and wallet
     * capture.
     */
    @Override
    public void verifyAccount(Transaction transaction, AccountParameters parameters, Locale userLocale, AccountCallback callback) {
        this.authorizeAccount(transaction, parameters, userLocale, callback);
    }

    /**
     * Simulates executing a payment or refund. It sets the status, places a response code in the
     * payment details' ARPC data and, where relevant, adds gift-card balances and verification
     * results. It then attaches fixed processing details and receipts. ACCEPTED results are stored
     * before success is reported. Exceptions thrown inside the callable, such as a ParseException
     * from gift-card expiry parsing, end up in the task that the FailureContinuation continuation
     * receives.
     */
    @Override
    public void startTransaction(final Transaction transaction, final Locale userLocale, final AccountCallback callback) {

        Log.t(logTag, "Backend!executeTransaction2");

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws ParseException {
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Unlike authorizeAccount, both execute errors fail without changing the
                // transaction's status.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                    callback.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked GatewayBehavior.ERROR_DURING_EXECUTE"));
                    return null;
                }
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    callback.failure(transaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE"));
                    return null;
                }

                // Response code placed in the ARPC data on approval or pending. The
                // REQUIRE_IDENTIFICATION option swaps it for "08", and the decline branch always
                // uses "05" instead.
                String responseCode = "00";

                if (configuration.getGatewayOptions().contains(MockConfiguration.GatewayOptions.REQUIRE_IDENTIFICATION))
                    responseCode = "08";

                // APPROVE_EARLY sets a final status immediately only for a non-ICC source, a
                // refund, the QUICK_CHIP workflow or a gift card. An ICC chip payment with
                // APPROVE_EARLY falls through to the last branch and ends PENDING, and
                // requestSignature later sets its final status.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE_EARLY && (
                        transaction.getPaymentDetails().getSource() != PaymentDetailsSource.ICC ||
                                transaction.getType().isRefund() ||
                                configuration.getProcessingWorkflowBehaviors().contains(MockConfiguration.ProcessingWorkflowBehavior.QUICK_CHIP) ||
                                ((DefaultTransaction) transaction).getWorkflow() == TransactionWorkflowType.GIFT_CARD
                )) {
                    // Mode rule shared with other methods: OFFLINE gives ACCEPTED and ONLINE gives
                    // APPROVED.
                    TransactionStatus transactionStatus = transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;
                    applyStatus(defaultTransaction, transactionStatus);

                    // The ARPC data holds one authorisation response code tag, built from the
                    // ASCII bytes of responseCode.
                    new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(responseCode))});

                    // Gift-card balances are attached only for the gift-card workflow; other early
                    // approvals carry only the status and the ARPC data.
                    if(defaultTransaction.getWorkflow() == TransactionWorkflowType.GIFT_CARD){
                        switch (transaction.getType()) {
                            case ACTIVATION:
                                // Activation loads the card from zero up to the transaction
                                // amount. For example, a 25.00 activation gives a previous balance
                                // of 0 and a current balance of 25.00.
                                defaultTransaction.setGiftCardDetails(createGiftCardDetails(BigDecimal.ZERO, transaction.getAmount()));
                                break;
                            case CHARGE:
                                if(defaultTransaction.getWorkflow() == TransactionWorkflowType.GIFT_CARD) {
                                    // The starting balance is the current balance of 100 from the
                                    // default details. A 30 charge leaves 70 and is APPROVED. A
                                    // 120 charge would reach -20, so the balance is clamped to 0,
                                    // the code becomes APPROVED_PARTIALLY and the amount is cut to
                                    // the 100 available.
                                    BigDecimal previousBalance = createDefaultGiftCardDetails().getCurrentBalance();
                                    BigDecimal currentBalance = previousBalance.subtract(defaultTransaction.getAmount());

                                    if(currentBalance.compareTo(BigDecimal.ZERO) >= 0) {
                                        // setStatusWithCode sets APPROVED regardless of mode and
                                        // replaces the ACCEPTED status chosen above in OFFLINE
                                        // mode. Such a charge therefore skips storeTransaction at
                                        // the end.
                                        setStatusWithCode(defaultTransaction, TransactionStatus.APPROVED, TransactionStatusDetailsCodes.APPROVED);
                                    }else{
                                        currentBalance = BigDecimal.ZERO;
                                        setStatusWithCode(defaultTransaction, TransactionStatus.APPROVED, TransactionStatusDetailsCodes.APPROVED_PARTIALLY);

                                        defaultTransaction.setAmount(previousBalance);
                                    }
                                    defaultTransaction.setGiftCardDetails(createGiftCardDetails(previousBalance, currentBalance));
                                }
                                break;
                            case CASHOUT:
                                // Cash-out empties a balance of 100. The amount becomes 100
                                // whatever was requested, and the currency switches to the gift
                                // card's EUR.
                                defaultTransaction.setGiftCardDetails(createGiftCardDetails(new BigDecimal(100),BigDecimal.ZERO));
                                defaultTransaction.setAmount(new BigDecimal(100));
                                defaultTransaction.setCurrency(defaultTransaction.getGiftCardDetails().getCurrency());
                                break;
                            case BALANCE_INQUIRY:
                                // Balance inquiry reports an unchanged balance of 100.
                                defaultTransaction.setGiftCardDetails(createGiftCardDetails(new BigDecimal(100),new BigDecimal(100)));
                                break;
                        }
                    }

                } else if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE_PARTIALLY && MockBackend.this.transactionMode == TransactionMode.ONLINE && transaction.getType() == TransactionType.CHARGE) {

                    // Partial approval applies only to online charges. For ICC the reduction is
                    // deferred: the status stays PENDING here, and requestSignature applies the 80
                    // percent. Other sources are approved partially at once.
                    if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.ICC) {
                        applyStatus(defaultTransaction, TransactionStatus.PENDING);
                        new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(responseCode))});
                    } else {
                        setStatusWithCode(defaultTransaction, TransactionStatus.APPROVED, TransactionStatusDetailsCodes.APPROVED_PARTIALLY);
                        // new BigDecimal(0.8) holds the double's exact binary value, slightly
                        // above 0.8, and the product is then rounded with roundingContext; for
                        // example, 12.34 becomes 9.872.
                        defaultTransaction.setAmount(transaction.getAmount().multiply(new BigDecimal(0.8)).round(roundingContext));
                    }
                } else {

                    // DECLINE and DECLINE_VERIFICATION_FAILED both decline with response code
                    // "05". The second then replaces the details code with
                    // DECLINED_VERIFICATION_FAILED.
                    if (Helper.isInEnum(configuration.getGatewayBehavior(), new MockConfiguration.GatewayBehavior[]{MockConfiguration.GatewayBehavior.DECLINE, MockConfiguration.GatewayBehavior.DECLINE_VERIFICATION_FAILED})) {
                        applyStatus(defaultTransaction, TransactionStatus.DECLINED);

                        new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii("05"))});

                        // Declined gift-card balance inquiries, charges and cash-outs still report
                        // an unchanged balance of 100, while a declined activation gets no
                        // gift-card details.
                        if(defaultTransaction.getWorkflow().equals(TransactionWorkflowType.GIFT_CARD) &&
                                Helper.isInEnum(defaultTransaction.getType(),
                                        new TransactionType[]{TransactionType.BALANCE_INQUIRY, TransactionType.CHARGE, TransactionType.CASHOUT})){
                            defaultTransaction.setGiftCardDetails(createGiftCardDetails(new BigDecimal(100),new BigDecimal(100)));
                        }

                        if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE_VERIFICATION_FAILED)
                            defaultTransaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.DECLINED_VERIFICATION_FAILED);
                    } else {
                        // Every other behavior ends here as PENDING, awaiting finalization. This
                        // includes APPROVE_EARLY on a plain chip payment, and APPROVE_PARTIALLY in
                        // offline mode or on non-charge types.
                        applyStatus(defaultTransaction, TransactionStatus.PENDING);
                        new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).setDataArpc(new TlvObject[]{TagAuthorisationResponseCode.create(EnDecodeHelper.toAscii(responseCode))});
                    }
                }

                // Refunds do not receive the DCC supported schemes.
                if (!transaction.getType().isRefund())
                    applySupportedSchemes(transaction);

                // Verification results are set only when TransactionSupportHelper requires them
                // and the type is not REFUND. The cast to DefaultMockConfiguration is needed to
                // reach the verification behavior getter.
                if (TransactionSupportHelper.requiresVerification(transaction) && transaction.getType() != TransactionType.REFUND) {
                    TransactionVerificationResult addressVerificationResult = TransactionVerificationResult.UNKNOWN;
                    TransactionVerificationResult cvvVerificationResult = TransactionVerificationResult.UNKNOWN;
                    TransactionVerificationResult avsVerificationResult = TransactionVerificationResult.UNKNOWN;

                    // Each behavior fixes the three results passed to the constructor in the order
                    // address, cvv, avs. For example, CVV_MATCH_ONLY yields NOT_CHECKED,
                    // NOT_CHECKED, PASSED. A behavior not listed keeps all three UNKNOWN.
                    switch (((DefaultMockConfiguration) configuration).getVerificationResultsBehavior()) {
                        case ALL_MATCH:
                            addressVerificationResult = TransactionVerificationResult.PASSED;
                            cvvVerificationResult = TransactionVerificationResult.PASSED;
                            avsVerificationResult = TransactionVerificationResult.PASSED;
                            break;
                        case CVV_MATCH_ONLY:
                            addressVerificationResult = TransactionVerificationResult.NOT_CHECKED;
                            cvvVerificationResult = TransactionVerificationResult.NOT_CHECKED;
                            avsVerificationResult = TransactionVerificationResult.PASSED;
                            break;
                        case ADDRESS_MATCH_ONLY:
                            addressVerificationResult = TransactionVerificationResult.PASSED;
                            cvvVerificationResult = TransactionVerificationResult.PASSED;
                            avsVerificationResult = TransactionVerificationResult.NOT_CHECKED;
                            break;
                        case NO_DATA_MATCHES:
                            addressVerificationResult = TransactionVerificationResult.NOT_PASSED;
                            cvvVerificationResult = TransactionVerificationResult.NOT_PASSED;
                            avsVerificationResult = TransactionVerificationResult.NOT_PASSED;
                            break;
                        case DATA_NOT_CHECKED:
                            addressVerificationResult = TransactionVerificationResult.NOT_CHECKED;
                            cvvVerificationResult = TransactionVerificationResult.NOT_CHECKED;
                            avsVerificationResult = TransactionVerificationResult.NOT_CHECKED;
                            break;
                    }
                    defaultTransaction.setVerificationResults(new DefaultTransactionVerificationResults(addressVerificationResult, cvvVerificationResult, avsVerificationResult));
                }

                // Processing details are constants, identical for every executed transaction.
                DefaultProcessingDetails processingDetails = new DefaultProcessingDetails("2013-05-23 13:13:43", "96e433b0-cf74-11e2-8b8b-0800200c9a66");
                ((DefaultTransaction) transaction).setProcessingDetails(processingDetails);

                // Receipts are generated after status, amount and gift-card changes, so they show
                // the final values.
                generateReceipts(userLocale, defaultTransaction);

                // Only ACCEPTED results, which arise in OFFLINE mode, are written to storage. For
                // these, success is reported only after the write completes, and a storage failure
                // becomes a failure callback.
                if (transaction.getStatus() == TransactionStatus.ACCEPTED)
                    storeTransaction(transaction, callback);
                else
                    callback.success(transaction);

                Log.d(logTag, transaction.toString());
                return null;
            }
        }).continueWith(FailureContinuation.forTransactionCallback("Execute transaction", transaction, callback));
    }

    /**
     * Default gift card with a previous balance of 0 and a current balance of 100;
     * startTransaction uses only its current balance as the balance before a charge.
     */
    private DefaultGiftCardDetails createDefaultGiftCardDetails() throws ParseException {
        return createGiftCardDetails(BigDecimal.ZERO,new BigDecimal(100));
    }

    /**
     * Every gift card gets the same fixed expiry and EUR currency. The expiry is parsed with
     * ExpiryDateFormat, and its ParseException propagates to the caller.
     */
    private DefaultGiftCardDetails createGiftCardDetails(BigDecimal previousBalance, BigDecimal currentBalance) throws ParseException {
        DefaultGiftCardDetails defaultGiftCardDetails = new DefaultGiftCardDetails();
        defaultGiftCardDetails.setPreviousBalance(previousBalance);
        defaultGiftCardDetails.setCurrentBalance(currentBalance);
        defaultGiftCardDetails.setExpiryDate(new ExpiryDateFormat().parse("2030-05-01"));
        defaultGiftCardDetails.setCurrency(io.mpos.transactions.Currency.EUR);
        return defaultGiftCardDetails;
    }

    /**
     * Simulates finalizing a transaction. Error behaviors set status ERROR, APPROVE_PARTIALLY
     * approves 80 percent of the amount, and every other behavior approves or accepts the
     * transaction and marks it refundable. The captured flag follows auto capture on the success
     * paths.
     */
    @Override
    public void requestSignature(final Transaction transaction, final Locale userLocale, final SignatureCallback callback) {

        Log.t(logTag, "Backend!finalizeTransaction");


        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    applyStatus(defaultTransaction, TransactionStatus.ERROR);
                    callback.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID"));
                } else if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID
                        || configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    // The inconclusive behaviors, including the execute one, also set ERROR rather
                    // than INCONCLUSIVE; only the error type and message differ from the branch
                    // above.
                    applyStatus(defaultTransaction, TransactionStatus.ERROR);
                    callback.failure(transaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID"));
                } else if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.APPROVE_PARTIALLY) {
                    // For ICC payments this completes the reduction deferred by startTransaction.
                    // The amount is cut to 80 percent with roundingContext; for example, 50.00
                    // becomes 40.00.
                    setStatusWithCode(defaultTransaction, TransactionStatus.APPROVED, TransactionStatusDetailsCodes.APPROVED_PARTIALLY);
                    ((DefaultTransaction) transaction).setAmount(transaction.getAmount().multiply(new BigDecimal(0.8)).round(roundingContext));
                    // Captured only when the transaction is set to auto capture.
                    defaultTransaction.setCaptured(defaultTransaction.isAutoCapture());
                    generateReceipts(userLocale, defaultTransaction);

                    callback.success(transaction);
                } else {
                    // Unlike startTransaction, an ACCEPTED result is not written to storage here.
                    TransactionStatus transactionStatus = transactionMode == TransactionMode.OFFLINE ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;
                    applyStatus(defaultTransaction, transactionStatus);
                    defaultTransaction.setCaptured(defaultTransaction.isAutoCapture());
                    // Refund details allow partial and full refunds with any card.
                    DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                    refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.ANY_CARD));
                    refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
                    defaultTransaction.setRefundDetails(refundDetails);
                    generateReceipts(userLocale, defaultTransaction);

                    callback.success(transaction);
                }
                return null;
            }
        });
    }

    /**
     * Simulates completing a transaction. Error behaviors set status ERROR, and every other
     * behavior keeps the status set earlier while the captured flag follows auto capture and
     * receipts are regenerated.
     */
    @Override
    public void completeTransaction(final Transaction transaction, final Locale userLocale, final CompletionCallback callback) {

        Log.t(logTag, "Backend!voidTransaction1");

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();
                DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    applyStatus(defaultTransaction, TransactionStatus.ERROR);
                    callback.failure(transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                } else if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID
                        || configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.INCONCLUSIVE_DURING_EXECUTE) {
                    applyStatus(defaultTransaction, TransactionStatus.ERROR);
                    callback.failure(defaultTransaction, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Mocked GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID"));
                } else {
                    // No status change happens here, so a PENDING transaction stays PENDING.
                    defaultTransaction.setCaptured(defaultTransaction.isAutoCapture());
                    generateReceipts(userLocale, defaultTransaction);

                    callback.success(defaultTransaction);
                }
                return null;
            }
        });
    }

    /**
     * The session identifier and locale are not used. A new 12.34 EUR charge is built and returned
     * as ABORTED, or for ERROR_DURING_FINALIZE_OR_VOID the failure carries a null transaction.
     * Every other behavior, including the inconclusive ones, succeeds.
     */
    @Override
    public void abortTransaction(final String sessionIdentifier, final Locale userLocale, final AbortReason abortReason, final CompletionCallback callback) {

        Log.t(logTag, "Backend!voidTransaction2");


        Task.callInBackground(new Callable<Object>() {

            @Override
            public Object call() {
                // Reassigns the shared field from this background thread; other methods read the
                // same field.
                mockConfiguration = DefaultMockConfiguration.getInstance();

                TransactionParameters transactionParameters = new TransactionParameters.Builder()
                        .charge(new BigDecimal("12.34"), io.mpos.transactions.Currency.EUR).build();

                // Passes a null transaction mode to the factory, unlike the other factory calls.
                DefaultTransaction transaction = transactionFactory.createTransaction(transactionParameters, null, null, null);

                try {
                    Thread.sleep(mockConfiguration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mockConfiguration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID) {
                    callback.failure(null, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID"));
                    return null;
                } else {
                    applyStatus(transaction, TransactionStatus.ABORTED);
                    callback.success(transaction);
                    return null;
                }
            }
        });
    }

    /**
     * Creates a transaction from the parameters that is linked to a referenced transaction. In
     * OFFLINE mode, parameters with an amount are refused. DECLINE gives DECLINED status and every
     * other behavior gives APPROVED in both modes, and both outcomes are reported as success.
     */
    @Override
    public void initiateTransaction(final TransactionParameters parameters, final Locale userLocale, final InitiationCallback callback) {

        Log.t(logTag, "Backend!refundTransactionV2");


        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // In OFFLINE mode any explicit amount is rejected, so only parameters without an
                // amount get past this check.
                if (transactionMode == TransactionMode.OFFLINE && parameters.getAmount() != null) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Cannot partially refund an offline transaction"));
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);
                // The referenced identifier is stored as a link while the new transaction keeps
                // its own identifier; resumeTransaction instead copies it into the identifier.
                transaction.setReferencedTransactionIdentifier(parameters.getReferencedTransactionIdentifier());
                MockBackend.this.configuration.setWhitelistAccessories(whitelistMapper.createWhitelist(configuration.getWhitelistBehavior()));
                ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(mockConfiguration);
                MockBackend.this.configuration.setProcessingOptionsContainer(processingOptions);

                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    applyStatus(transaction, TransactionStatus.DECLINED);
                } else {
                    applyStatus(transaction, TransactionStatus.APPROVED);
                }

                generateReceipts(userLocale, transaction);

                callback.success(transaction);
                return null;
            }
        });
    }

    /**
     * Simulates a refund of an earlier transaction. It returns that transaction, identified by the
     * referenced identifier, with one child refund transaction in its refund details. DECLINE and
     * offline partial amounts fail before anything is built.
     */
    @Override
    public void resumeTransaction(final TransactionParameters parameters, final Locale userLocale, final InitiationCallback callback) {

        Log.t(logTag, "Backend!refundTransactionV21");


        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (transactionMode == TransactionMode.OFFLINE && parameters.getAmount() != null) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Cannot partially refund an offline transaction"));
                    return null;
                }

                // Unlike initiateTransaction, DECLINE here is a failure callback with no
                // transaction.
                if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.DECLINE) {
                    callback.failure(new DefaultMposError(ErrorType.TRANSACTION_DECLINED, "Refund was declined"));
                    return null;
                }

                DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, null, transactionMode);
                // The returned transaction takes the referenced identifier, so it represents the
                // original payment, which now carries the refund in its refund details.
                transaction.setIdentifier(parameters.getReferencedTransactionIdentifier());
                MockBackend.this.configuration.setWhitelistAccessories(whitelistMapper.createWhitelist(configuration.getWhitelistBehavior()));
                ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(mockConfiguration);
                MockBackend.this.configuration.setProcessingOptionsContainer(processingOptions);

                TransactionStatus status = (transactionMode == TransactionMode.OFFLINE) ? TransactionStatus.ACCEPTED : TransactionStatus.APPROVED;
                applyStatus(transaction, status);

                // The child refund copies the parent's status, amount and currency and has type
                // REFUND. It gets a random UUID identifier, so each call produces a different one.
                DefaultRefundTransaction defaultRefundTransaction = new DefaultRefundTransaction();
                defaultRefundTransaction.setStatus(status);
                defaultRefundTransaction.setAmount(transaction.getAmount());
                defaultRefundTransaction.setCurrency(transaction.getCurrency());
                defaultRefundTransaction.setCode(RefundTransactionCode.REFUND_AFTER_CLEARING);
                defaultRefundTransaction.setType(TransactionType.REFUND);
                defaultRefundTransaction.setIdentifier(UUID.randomUUID().toString());

                DefaultRefundDetails refundDetails = new DefaultRefundDetails();
                refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDED);
                // Status REFUNDED with an empty process set, so no refund processes remain; the
                // refund list is an immutable single-element list.
                refundDetails.setRefundDetailsProcesses(EnumSet.noneOf(RefundDetailsProcess.class));
                refundDetails.setRefundTransactions(Collections.singletonList(defaultRefundTransaction));
                transaction.setRefundDetails(refundDetails);

                generateReceipts(userLocale, transaction);

                callback.success(transaction);
                return null;
            }
        });
    }

    /**
     * Creates a captured transaction that references an earlier one and is APPROVED in both modes.
     * Only ERROR_DURING_EXECUTE fails.
     */
    @Override
    public void prepareTransaction(final TransactionParameters parameters, final Locale userLocale, final TransactionPreparedCallback callback) {

        Log.t(logTag, "Backend!captureTransaction");

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    // Unlike most methods, the sleep sits inside the try, so an interrupt skips
                    // processing entirely and reports SERVER_UNAVAILABLE.
                    Thread.sleep(configuration.getDelayLong());

                    if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                        callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                        return null;
                    }
                    // The referenced identifier goes into the factory's third argument, where the
                    // other factory calls pass null.
                    DefaultTransaction transaction = transactionFactory.createTransaction(parameters, null, parameters.getReferencedTransactionIdentifier(), transactionMode);
                    transaction.setCaptured(true);

                    applyStatus(transaction, TransactionStatus.APPROVED);
                    generateReceipts(userLocale, transaction);

                    callback.success(transaction);

                } catch (InterruptedException e) {
                    callback.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Interrupted"));
                }
                return null;
            }
        });
    }

    /**
     * Returns a tip-adjusted transaction from the factory, APPROVED and with receipts. Only
     * ERROR_DURING_EXECUTE fails, and an interrupt during the delay gives SERVER_UNAVAILABLE.
     */
    @Override
    public void submitTransaction(final TransactionParameters parameters, final Locale userLocale, final SubmitCallback callback) {

        Log.t(logTag, "Backend!tipAdjustTransaction");


        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayLong());

                    if (configuration.getGatewayBehavior() == MockConfiguration.GatewayBehavior.ERROR_DURING_EXECUTE) {
                        callback.failure(new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Mocked ProcessingBehaviour.ERROR_DURING_EXECUTE"));
                        return null;
                    }
                    DefaultTransaction transaction = transactionFactory.createTipAdjustedTransaction(parameters);

                    applyStatus(transaction, TransactionStatus.APPROVED);
                    generateReceipts(userLocale, transaction);

                    callback.success(transaction);

                } catch (InterruptedException e) {
                    callback.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Interrupted"));
                }
                return null;
            }
        });
    }

    /**
     * After the short delay, creates one backend metrics DTO and stores it through
     * uploadTransactionMetrics, which notifies the listener with this backend as the source.
     */
    @Override
    public void registerListener(final GenericOperationSuccessFailureListener<TransactionService, Void> listener) {

        Log.t(logTag, "Backend!sendTransactionMetrics");


        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BackendMetricsDTO metricsDTO = new DTOConversionHelper().createBackendMetricsDTO();
                uploadTransactionMetrics(Collections.singletonList(metricsDTO), listener);
                return null;
            }
        });
    }

    /**
     * Stores the given metrics after the short delay; the storage outcome decides whether the
     * listener hears success or failure.
     */
    @Override
    public void uploadMetrics(final List<BackendMetricsDTO> metricDTOArray, final GenericOperationSuccessFailureListener<TransactionService, Void> listener) {

        Log.t(logTag, "Backend!submitTransactionMetrics");


        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();

                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                uploadTransactionMetrics(metricDTOArray, listener);
                return null;
            }
        });
    }

    /**
     * Returns a token wrapping the key from a new MetricsKeys instance, an empty gift-card range
     * list and the mock merchant details. The locale is not used, and only
     * SynchronizeConfigurationBehavior.ERROR fails.
     */
    @Override
    public void fetchTerms(final Locale userLocale, final TermsCallback callback) {

        Log.t(logTag, "Backend!requestOfflineConfigurationTokens");

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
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

                MetricsKeys metricsKeys = new MetricsKeys();
                ConfigurationToken offlineAuthorizationToken = new ConfigurationToken(metricsKeys.getKey());

                ArrayList giftCardRanges = new ArrayList<>();

                MerchantDetails merchantDetails = new MockMerchantDetailsFactory().createMerchantDetails();
                callback.success(offlineAuthorizationToken, giftCardRanges, merchantDetails);
                return null;
            }
        });
    }

    /**
     * Simulates batch submission of stored transactions. The configuration token is not used.
     * Depending on the submit behavior, it either fails or inserts the inputs into mock storage
     * and returns generated submission results.
     */
    @Override
    public void syncTransactions(final String configurationToken, final List<Transaction> transactions, final SyncCallback callback) {

        Log.t(logTag, "Backend!submitTransactionsBatch");


        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                MockConfiguration configuration = DefaultMockConfiguration.getInstance();
                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final List submittedTransactions = new ArrayList<>();
                MockConfiguration.SubmitTransactionsBatchBehavior submitTransactionBehavior = configuration.getSubmitTransactionBehavior();
                // SUCCESS and PENDING_MANUAL_REVIEW build one result per input; for example, three
                // inputs give three results with the same code. Results come from the factory
                // using only the code, not from the inputs. An empty input list gives an empty
                // result, and a behavior not listed also leaves the list empty but still inserts.
                switch (submitTransactionBehavior) {
                    case SUCCESS:
                        for (int i = 0; i < transactions.size(); i++) {
                            submittedTransactions.add(transactionFactory.createSubmittedTransaction(TransactionStatusDetailsCodes.APPROVED));
                        }
                        break;
                    case PENDING_MANUAL_REVIEW:
                        for (int i = 0; i < transactions.size(); i++) {
                            submittedTransactions.add(transactionFactory.createSubmittedTransaction(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW));
                        }
                        break;
                    // ERROR fails before the storage step, so nothing is inserted.
                    case ERROR:
                        callback.failure(new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Mocked SubmitTransactionsBatchBehavior.ERROR"));
                        return null;
                }
                ((MockTransactionStorage) connector.getTransactionRepository()).insertTransactions(transactions, new ResultCallback<Void>() {

                    // Success is reported only after the inputs are inserted, and it delivers the
                    // results built above.
                    @Override
                    public void onSuccess(Void result) {
                        callback.success(submittedTransactions);
                    }

                    @Override
                    public void onFailure(MposError mposError) {
                        callback.failure(mposError);
                    }
                });

                return null;
            }
        });
    }

    /**
     * Runs a DCC lookup synchronously on the caller's thread with no delay. It fills the DCC
     * details of a separate lookup transaction, so the passed transaction is not changed. With
     * DccLookupBehavior.ERROR, the failure still carries the lookup transaction with whatever
     * applyDccLookup set.
     */
    @Override
    public void reportTransaction(final Transaction transaction, final TransactionReportCallback callback) {
        Log.t(logTag, "Backend!dccLookup");

        DefaultTransaction defaultTransaction = createDccLookupTransaction(transaction);
        applyDccLookup((DefaultDccDetails) defaultTransaction.getDccDetails(), mockConfiguration, defaultTransaction);

        if (mockConfiguration.getDccLookupBehavior() == MockConfiguration.DccLookupBehavior.ERROR) {
            callback.failure(defaultTransaction, new DefaultMposError(ErrorType.SERVER_ERROR));
        } else {
            callback.success(defaultTransaction, defaultTransaction.getDccDetails());
        }
    }

    /**
     * Inserts the transaction into the repository and forwards the outcome to the account
     * callback, passing the same transaction object either way.
     */
    private void storeTransaction(final Transaction transaction, final AccountCallback callback) {
        connector.getTransactionRepository().insertTransaction(
                transaction,
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        callback.success(transaction);
                    }

                    @Override
                    public void onFailure(MposError mposError) {
                        callback.failure(transaction, mposError);
                    }
                });
    }

    /**
     * Casts the metrics service to MockMetricsStorage and reports to the listener with this
     * backend as the source and a null result on success.
     */
    private void uploadTransactionMetrics(final List<BackendMetricsDTO> metricDTOArray, final GenericOperationSuccessFailureListener<TransactionService, Void> listener) {
        ((MockMetricsStorage) connector.getBackendMetricsService()).insertMetrics(metricDTOArray, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                listener.onOperationSuccess(MockBackend.this, null);
            }

            @Override
            public void onFailure(MposError mposError) {
                listener.onOperationFailure(MockBackend.this, mposError);
            }
        });
    }

    /**
     * Copies only amount, currency and mode into a new charge transaction. It uses its own
     * TransactionFactory with a DefaultPaymentDetailsFactory instead of the provider's factory.
     */
    private DefaultTransaction createDccLookupTransaction(Transaction transaction) {
        TransactionFactory transactionFactory = new TransactionFactory(new DefaultPaymentDetailsFactory());
        TransactionParameters parameters = new TransactionParameters.Builder().charge(
                transaction.getAmount(),
                transaction.getCurrency())
                .build();
        return transactionFactory.createTransaction(
                parameters,
                null,
                null,
                transaction.getMode());
    }

    /**
     * True when the gateway options include DCC_SUPPORTED; it accepts any MockConfiguration, so
     * callers pass either the field or a fresh singleton.
     */
    private boolean supportsDcc(MockConfiguration configuration) {
        return configuration.getGatewayOptions().contains(MockConfiguration.GatewayOptions.DCC_SUPPORTED);
    }

    /**
     * Both receipts read the transaction's current state, so callers invoke this after the final
     * status and amount are set.
     */
    private void generateReceipts(Locale locale, DefaultTransaction transaction) {
        transaction.setCustomerReceipt(this.receiptFactory.createCustomerReceipt(locale, transaction));
        transaction.setMerchantReceipt(this.receiptFactory.createMerchantReceipt(locale, transaction));
    }

    /**
     * Sets the status and writes the caller's code into the existing status details object, which
     * must already exist. Unlike applyStatus, this allows combinations such as APPROVED with
     * APPROVED_PARTIALLY.
     */
    private void setStatusWithCode(DefaultTransaction transaction, TransactionStatus transactionStatus, TransactionStatusDetailsCodes statusCode) {
        transaction.setStatus(transactionStatus);
        transaction.getStatusDetails().setCode(statusCode);
    }

    /**
     * Sets the status together with a fixed details code per status, reusing the existing status
     * details object. UNKNOWN is treated as INITIALIZED, and statuses not listed leave the
     * transaction unchanged.
     */
    private void applyStatus(DefaultTransaction transaction, TransactionStatus status) {
        switch (status) {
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

    /**
     * Without DCC support, only the lookup status NOT_SUCCESSFUL is set. With support, the lookup
     * behavior fills the details. Every supported case, including behaviors not listed such as
     * ERROR, then receives VISA and MASTERCARD as supported schemes.
     */
    private void applyDccLookup(DefaultDccDetails dccDetails, MockConfiguration behavior, Transaction transaction) {
        if (supportsDcc(behavior)) {
            switch (behavior.getDccLookupBehavior()) {
                case NOT_SUCCESSFUL:
                    dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED);
                    dccDetails.setDccLookupStatus(DccLookupStatus.NOT_SUCCESSFUL);
                    break;
                case SUCCESSFUL:
                    // mark-up of 1.41%
                    dccDetails.setConvertedAmount(new BigDecimal("2.13"));
                    dccDetails.setConvertedCurrency(Currency.USD);
                    dccDetails.setMarkup(new BigDecimal("1.41"));
                    dccDetails.setRate(new BigDecimal("2.13"));
                    // The hint reads the converted amount, currency and markup back from
                    // dccDetails, so those must be set before this call.
                    dccDetails.setConversionHint(buildConversionHint(
                            transaction.getAmount(),
                            dccDetails.getConvertedAmount(),
                            transaction.getCurrency(),
                            dccDetails.getConvertedCurrency(),
                            dccDetails.getMarkup()));
                    dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED);
                    dccDetails.setDccLookupStatus(DccLookupStatus.SUCCESSFUL);
                    break;
                case SAME_CURRENCY:
                    dccDetails.setStatusDetails(DccStatusDetails.NOT_APPLIED_SAME_CURRENCY);
                    dccDetails.setDccLookupStatus(DccLookupStatus.SAME_CURRENCY);
                    break;

            }
            dccDetails.setSupportedSchemes(EnumSet.of(PaymentDetailsScheme.VISA, PaymentDetailsScheme.MASTERCARD));
        } else {
            dccDetails.setDccLookupStatus(DccLookupStatus.NOT_SUCCESSFUL);
        }
    }

    /**
     * Without DCC_SUPPORTED in the mockConfiguration field, the DCC details are left untouched.
     * The cast assumes DefaultDccDetails.
     */
    private void applySupportedSchemes(Transaction transaction) {
        DefaultDccDetails dccDetails = (DefaultDccDetails) transaction.getDccDetails();
        if (supportsDcc(mockConfiguration)) {
            dccDetails.setSupportedSchemes(EnumSet.of(PaymentDetailsScheme.VISA, PaymentDetailsScheme.MASTERCARD));
        }
    }

    /**
     * Formatting is delegated to CurrencyWrapper for the given currency.
     */
    public static String formatAmount(BigDecimal amount, Currency currency) {
        return new CurrencyWrapper(currency).formatAmount(amount);
    }

    /**
     * A default DecimalFormat follows the default locale, so 1.41 may print as "1.41" or as
     * "1,41".
     */
    public static String formatDecimal(BigDecimal decimal) {
        return new DecimalFormat().format(decimal);
    }

    /**
     * Builds a per-unit rate text. The original amount divided by itself is 1.0000 at scale 4, and
     * converted divided by original is the rate. For example, original 1.50 with converted 2.13
     * gives 1.4200, followed by the markup 1.41 and a percent sign. originalAmount must be
     * non-zero, otherwise divide throws ArithmeticException.
     */
    private String buildConversionHint(BigDecimal originalAmount, BigDecimal convertedAmount, Currency originalCurrency, Currency convertedCurrency, BigDecimal markupPercentage) {
        BigDecimal oneUnitOriginal = originalAmount.divide(originalAmount, 4, RoundingMode.HALF_UP);
        BigDecimal oneUnitConverted = convertedAmount.divide(originalAmount, 4, RoundingMode.HALF_UP);

        // Each amount is formatted by formatAmount and followed by its currency, and "%%" yields a
        // literal percent sign after the markup.
        return String.format("%s %s = %s %s, Int'l Margin %s%%",
                formatAmount(oneUnitOriginal, originalCurrency),
                originalCurrency,
                formatAmount(oneUnitConverted, convertedCurrency),
                convertedCurrency,
                formatDecimal(markupPercentage)
        );
    }
}
