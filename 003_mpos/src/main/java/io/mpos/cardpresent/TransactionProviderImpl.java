/*
 * The public entry point for payments: it builds a DefaultProvider, publishes it as the shared
 * provider and hands each request to a process object, the transaction module or a provider
 * listener. Each startTransaction overload checks its required arguments for null, refuses to run
 * while a card-present transaction is active, creates a process through TransactionProcessFactory,
 * starts it and returns it. Receipt fetches add a listener filtered by receipt type and
 * identifier, then send the request, and the listener removes itself once it has reported.
 * Printing returns a ReceiptPrintingProcess, while lookups and emailed receipts go to the
 * DefaultTransactionModule built on the same provider.
 */
package io.mpos.cardpresent;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.FetchReceiptForTransactionListener;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransactionTemplateFactory;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.DefaultTransactionModule;
import io.mpos.transactionprovider.FetchReceiptListener;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessListener;
import io.mpos.transactionprovider.SendReceiptListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionModule;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionTemplate;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.internal.receipt.ReceiptType;

import io.mpos.internal.cardpresent.process.TransactionProcessFactory;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * {@link TransactionProviderImpl} is responsible for managing the payment flow.
 */
public final class TransactionProviderImpl implements TransactionProvider {

    /**
     * The DefaultProvider built by the constructor, also published through MposHelper; the receipt
     * fetch methods add and remove their listeners on it.
     */
    private ProviderWithServerSubsystem provider;
    private TransactionModule transactionModule;
    private TransactionProcessFactory processFactory;
    private Profiler profiler = Profiler.getInstance();

    /**
     * Creates the provider from a platform toolkit and provider options.
     *
     * @param platformToolkit platform toolkit to use
     * @param options configuration object that determines the behaviour of the provider. See {@link ProviderOptions}.
     */
    public TransactionProviderImpl(PlatformToolkit platformToolkit, ProviderOptions options) {
        processFactory = new TransactionProcessFactory();

        // The old shared provider is cleared before the new one is built, then replaced by it.
        // Processes created later, such as RefundTransactionProcess, read the new one; objects
        // that read it earlier keep their old reference.
        MposHelper.clearSharedProvider();
        provider = new DefaultProvider(platformToolkit, options);
        MposHelper.setSharedProvider(provider);

        // Set once here; RefundTransactionProcess resets and persists its measurements using this
        // same trigger source.
        profiler.setTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        // Built on the same provider, so lookups and emailed receipts go through the same provider
        // as the processes.
        transactionModule = new DefaultTransactionModule(provider);
    }

    @Override
    public TransactionProcess startTransaction(String sessionIdentifier, AccessoryFamily accessoryFamily, TransactionProcessListener listener) {
        // Values and names are paired by position, so both lists must list the arguments in the
        // same order.
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{sessionIdentifier, accessoryFamily, listener}),
                Arrays.asList("sessionIdentifier", "accessoryFamily", "listener")
        );
        // Checked before the process is created, so a rejected call creates and starts nothing.
        ensureNoOngoingTransaction();

        StartableTransactionProcess process = processFactory.createStartableProcess(
                sessionIdentifier,
                accessoryFamily,
                listener);
        // The process is started before it is returned, so the caller receives a running process.
        process.start();
        return process;
    }

    @Override
    public TransactionProcess startTransaction(String sessionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessListener listener) {
        // Delegates with null process parameters; the four-argument overload leaves them out of
        // its null check.
        return startTransaction(sessionIdentifier, accessoryParameters, null, listener);
    }


    @Override
    public TransactionProcess startTransaction(String sessionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        // processParameters is left out of this check because the three-argument overload passes
        // null for it.
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{sessionIdentifier, accessoryParameters, listener}),
                Arrays.asList("sessionIdentifier", "accessoryParameters", "listener")
        );
        ensureNoOngoingTransaction();

        StartableTransactionProcess process = processFactory.createStartableProcess(
                sessionIdentifier,
                accessoryParameters,
                processParameters,
                listener);
        process.start();
        return process;
    }

    @Override
    public TransactionProcess startTransaction(TransactionTemplate transactionTemplate, AccessoryFamily accessoryFamily, TransactionProcessWithRegistrationListener listener) {
        // In this variant the template argument is reported under the name "template".
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{transactionTemplate, accessoryFamily, listener}),
                Arrays.asList("template", "accessoryFamily", "listener")
        );
        ensureNoOngoingTransaction();

        StartableTransactionProcess process = processFactory.createStartableProcess(
                transactionTemplate,
                accessoryFamily,
                listener);
        process.start();
        return process;
    }

    
    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener listener) {
        // Delegates with null process parameters, the same way as the session-based overload.
        return startTransaction(transactionParameters, accessoryParameters, null, listener);
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessWithRegistrationListener listener) {
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{transactionParameters, accessoryParameters, listener}),
                Arrays.asList("transactionParameters", "accessoryParameters", "listener")
        );
        ensureNoOngoingTransaction();

        StartableTransactionProcess process = processFactory.createStartableProcess(
                transactionParameters,
                accessoryParameters,
                processParameters,
                listener);
        process.start();
        return process;
    }

    @Override
    public TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        // Unlike the startTransaction overloads, amending does not call
        // ensureNoOngoingTransaction, so it can run while a card-present transaction is active.
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{transactionParameters, listener}),
                Arrays.asList("transactionParameters", "listener")
        );

        StartableTransactionProcess process = processFactory.createAmendProcess(
                transactionParameters,
                listener);
        process.start();
        return process;
    }

    @Override
    public TransactionTemplate createChargeTransactionTemplate(BigDecimal amount, Currency currency, String subject, String customIdentifier) {
        // A new factory is made on each call, so templates share no state between calls.
        DefaultTransactionTemplateFactory defaultTransactionTemplateFactory = new DefaultTransactionTemplateFactory();
        return defaultTransactionTemplateFactory.createTemplateWithAmount(
                amount,
                currency,
                TransactionType.CHARGE,
                subject,
                customIdentifier);
    }

    @Override
    public TransactionTemplate createRefundTransactionTemplate(String referencedTransactionIdentifier, String subject, String customIdentifier) {
        DefaultTransactionTemplateFactory defaultTransactionTemplateFactory = new DefaultTransactionTemplateFactory();
        // The refund template carries only the referenced transaction identifier, because the
        // factory is given no amount or currency.
        return defaultTransactionTemplateFactory.createTemplateWithReference(
                referencedTransactionIdentifier,
                TransactionType.REFUND,
                subject,
                customIdentifier);
    }
   
    @Override
    public void lookupTransaction(String identifier, LookupTransactionListener listener) {
        // Passed straight to the module; this class checks no arguments here.
        transactionModule.lookupTransaction(identifier, listener);
    }

    @Override
    public TransactionModule getTransactionModule() {
        return transactionModule;
    }

    @Override
    public void fetchCustomerReceiptForTransaction(final String transactionIdentifier, final FetchReceiptListener listener) {
        // Only the identifier is checked, for null or empty; the listener is not checked here.
        ParameterValidator.checkNullOrEmpty(
                Arrays.asList(transactionIdentifier),
                Arrays.asList("transactionIdentifier")
        );

        // Each call adds its own listener before sending the request, so a reply that arrives at
        // once is not missed.
        provider.addFetchReceiptForTransactionListener(new FetchReceiptForTransactionListener() {
            @Override
            public void onFetchReceiptForTransactionSuccess(ReceiptType receiptType, String returnedTransactionIdentifier, Receipt receipt) {
                // All fetch listeners on the provider see every reply. When fetching the customer
                // receipt for "T1", a reply of (MERCHANT, "T1") or (CUSTOMER, "T2") is ignored,
                // and only (CUSTOMER, "T1") completes.
                if (receiptType == ReceiptType.CUSTOMER && transactionIdentifier.equals(returnedTransactionIdentifier)) {
                    listener.onCompleted(transactionIdentifier, receipt, null);
                    // The listener removes itself only after a matching reply, so it reports once;
                    // until then it stays registered.
                    provider.removeFetchReceiptForTransactionListener(this);
                }
            }

            @Override
            public void onFetchReceiptForTransactionFailure(ReceiptType receiptType, String returnedTransactionIdentifier, MposError error) {
                if (receiptType == ReceiptType.CUSTOMER && transactionIdentifier.equals(returnedTransactionIdentifier)) {
                    // On failure the listener receives a null receipt together with the error, and
                    // a null error on success.
                    listener.onCompleted(transactionIdentifier, null, error);
                    provider.removeFetchReceiptForTransactionListener(this);
                }
            }
        });

        // Sent after the listener is registered, so the reply has a listener waiting for it.
        provider.fetchReceiptForTransaction(ReceiptType.CUSTOMER, transactionIdentifier);
    }

    @Override
    public void fetchMerchantReceiptForTransaction(final String transactionIdentifier, final FetchReceiptListener listener) {
        ParameterValidator.checkNullOrEmpty(
                Arrays.asList(transactionIdentifier),
                Arrays.asList("transactionIdentifier")
        );

        provider.addFetchReceiptForTransactionListener(new FetchReceiptForTransactionListener() {
            @Override
            public void onFetchReceiptForTransactionSuccess(ReceiptType receiptType, String returnedTransactionIdentifier, Receipt receipt) {
                // The same filter as the customer fetch, but only MERCHANT replies for this
                // identifier complete the call.
                if (receiptType == ReceiptType.MERCHANT && transactionIdentifier.equals(returnedTransactionIdentifier)) {
                    listener.onCompleted(transactionIdentifier, receipt, null);
                    provider.removeFetchReceiptForTransactionListener(this);
                }
            }

            @Override
            public void onFetchReceiptForTransactionFailure(ReceiptType receiptType, String returnedTransactionIdentifier, MposError error) {
                if (receiptType == ReceiptType.MERCHANT && transactionIdentifier.equals(returnedTransactionIdentifier)) {
                    listener.onCompleted(transactionIdentifier, null, error);
                    provider.removeFetchReceiptForTransactionListener(this);
                }
            }
        });

        // Sent after the listener is registered, the same way as the customer receipt request.
        provider.fetchReceiptForTransaction(ReceiptType.MERCHANT, transactionIdentifier);
    }

    @Override
    public void sendCustomerReceiptForTransaction(String transactionIdentifier, String emailAddress, SendReceiptListener listener) {
        // Passed straight to the module; neither the identifier nor the email address is checked
        // here.
        transactionModule.sendCustomerReceiptForTransaction(transactionIdentifier, emailAddress, listener);
    }

    @Override
    public PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryFamily family, PrintingProcessListener listener) {
        ParameterValidator.checkNullOrEmpty(
                Arrays.asList(transactionIdentifier),
                Arrays.asList("transactionIdentifier")
        );

        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{family}),
                Arrays.asList("accessoryFamily")
        );

        // The family-only variant passes null accessory parameters, and the transaction identifier
        // is set after construction.
        ReceiptPrintingProcess process = new ReceiptPrintingProcess(family, null, listener);
        process.setTransactionIdentifier(transactionIdentifier);
        return process;
    }

    @Override
    public PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, PrintingProcessListener listener) {
        ParameterValidator.checkNullOrEmpty(
                Arrays.asList(transactionIdentifier),
                Arrays.asList("transactionIdentifier")
        );

        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{accessoryParameters}),
                Arrays.asList("accessoryParameters")
        );

        // The process is built from the family inside the parameters, so that family must be
        // non-null as well as the parameters.
        ParameterValidator.checkNull(
                Arrays.asList(new Object[]{accessoryParameters.getAccessoryFamily()}),
                Arrays.asList("accessoryFamily")
        );

        ReceiptPrintingProcess process = new ReceiptPrintingProcess(accessoryParameters.getAccessoryFamily(), accessoryParameters, listener);
        process.setTransactionIdentifier(transactionIdentifier);
        return process;
    }

    private void ensureNoOngoingTransaction() {
        // Reads the static counter on CardPresentTransactionProcess; any value of 1 or more
        // rejects the new transaction with TRANSACTION_BUSY.
        if (CardPresentTransactionProcess.activeCount.get() >= 1) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A transaction is already ongoing!");
        }
    }
}
