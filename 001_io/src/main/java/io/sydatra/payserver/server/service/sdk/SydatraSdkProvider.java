/*
 * Adapts the mPOS SDK's TransactionProvider to the SdkProvider interface. initWithCredentials
 * creates the provider, applies an optional configured locale and wraps its accessory module; the
 * other operations delegate to that provider, so they need that call first. Calls that take a
 * TransactionMode send OFFLINE to the provider's offline module and every other mode to the online
 * path. Anonymous listeners translate SDK callbacks into this server's listener types: they drop
 * status updates for final states, answer verification and application-selection prompts
 * themselves, and leave registration empty. Started processes are returned wrapped in
 * SdkCurrentExecuteProcess.
 */
package io.sydatra.payserver.server.service.sdk;

import com.google.inject.Inject;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposRuntimeException;
import io.mpos.java.Mpos;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.transactionprovider.DefaultTransactionProvider;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.server.service.operation.SdkCurrentExecuteProcess;
import io.sydatra.payserver.server.service.sdk.listener.ExecuteTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.GeneralProcessTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.GetTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.QueryTransactionsListener;
import io.sydatra.payserver.server.service.setup.parser.ParserUtils;
import io.sydatra.payserver.server.service.setup.parser.PayServerConfiguration;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sydatra SDK provider
 *
 * Wrapper for sydatra SDK
 *
 */
public class SydatraSdkProvider implements SdkProvider {
    private static final Logger logger = LoggerFactory.getLogger(SydatraSdkProvider.class);

    /**
     * Null until initWithCredentials succeeds, and isInitialized reports exactly this. Every
     * delegating method dereferences it, so each needs a prior successful init; a second init
     * replaces it.
     */
    private TransactionProvider transactionProvider;
    /**
     * Built from the current provider's accessory module during init, so
     * getSdkAccessoryModuleProvider returns null before that.
     */
    private SdkAccessoryModuleProvider sdkAccessoryModuleProvider;
    /**
     * Read only during init, to get the optional locale.
     */
    private PayServerConfiguration payServerConfiguration;

    /**
     * Guice supplies the configuration; the SDK provider itself is created later in
     * initWithCredentials, so a freshly injected instance reports not initialized.
     */
    @Inject
    public SydatraSdkProvider(PayServerConfiguration payServerConfiguration) {
        this.payServerConfiguration = payServerConfiguration;
    }

    /**
     * If createTransactionProvider throws, the field keeps its previous value (null on a first
     * call), so isInitialized stays unchanged and the accessory wrapper is not rebuilt.
     */
    @Override
    public void initWithCredentials(ProviderMode providerMode, MerchantCredentials merchantCredentials) throws MposRuntimeException {
        logger.info("Initializing transactionProvider");

        // Creating transaction provider
        transactionProvider = Mpos.createTransactionProvider(providerMode,
                merchantCredentials.getMerchantIdentifier(),
                merchantCredentials.getMerchantSecret());

        // Must follow provider creation because it calls setLocale on the new provider; with no
        // configured locale, setLocale is not called at all.
        payServerConfiguration.getLocale().ifPresent(localeValue -> configureLocaleForTransactionProvider(localeValue));

        // Wrapped last, so the accessory module always comes from the provider just created.
        sdkAccessoryModuleProvider = new SydatraSdkAccessoryModuleProvider(transactionProvider.getAccessoryModule());
    }

    /**
     * Only checks that a provider object was created; the repository's lookups filter on this.
     */
    @Override
    public boolean isInitialized() {
        return transactionProvider != null;
    }

    /**
     * OFFLINE looks the identifier up in the offline module; ONLINE and any other mode use the
     * online transaction module. The result reaches the caller through listener.onCompleted.
     */
    @Override
    public void getTransaction(String transactionIdentifier, TransactionMode transactionMode, GetTransactionListener listener) {
        switch (transactionMode) {
            case OFFLINE:
                offlineGetTransaction(transactionIdentifier, listener);
                break;
            case ONLINE:
                onlineGetTransaction(transactionIdentifier, listener);
                break;
            default:
                onlineGetTransaction(transactionIdentifier, listener);
                break;
        }
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters, Boolean includeReceipts, Integer offset, Integer limit, TransactionMode transactionMode, QueryTransactionsListener listener) {
        // Adapts the SDK callback to this server's listener: the echoed filter, receipts flag,
        // offset and limit are dropped, and only the transaction list and error are forwarded.
        io.mpos.transactionprovider.QueryTransactionsListener providerListener = (filterParams, includeRcpts, offSet, lim, transactionList, mposError) -> listener.onCompleted(transactionList, mposError);
        // Same routing as getTransaction: OFFLINE goes to the offline module, anything else goes
        // online.
        switch (transactionMode) {
            case OFFLINE:
                offlineQueryTransactionsWithFilter(filterParameters, includeReceipts, offset, limit, providerListener);
                break;
            case ONLINE:
                onlineQueryTransactionsWithFilter(filterParameters, includeReceipts, offset, limit, providerListener);
                break;
            default:
                onlineQueryTransactionsWithFilter(filterParameters, includeReceipts, offset, limit, providerListener);
                break;
        }
    }

    /**
     * Passes all paging arguments through unchanged, including nulls; the online variant checks
     * them first.
     */
    private void offlineQueryTransactionsWithFilter(FilterParameters filterParameters, Boolean includeReceipts, Integer offset, Integer limit, io.mpos.transactionprovider.QueryTransactionsListener providerListener) {
        logger.info("Querying transactions in offline mode");
        transactionProvider.getOfflineModule().queryTransactions(filterParameters, includeReceipts, offset, limit, providerListener);
    }

    /**
     * Starts from a session identifier rather than TransactionParameters and always uses the main
     * provider, with no offline routing.
     */
    @Override
    public SdkCurrentExecuteProcess executeTransaction(String sessionIdentifier,
                                                       AccessoryParameters accessoryParameters,
                                                       TransactionProcessParameters transactionProcessParameters,
                                                       ExecuteTransactionListener executeTransactionListener) throws MposRuntimeException {
        logger.info("Starting a transaction with transaction parameters");
        // The listener built inline here handles callbacks the same way as
        // createTransactionProcessWithRegistrationListener, but as a plain
        // TransactionProcessListener with no onRegistered.
        TransactionProcess transactionProcess = transactionProvider.startTransaction(sessionIdentifier,
                accessoryParameters,
                transactionProcessParameters,
                new TransactionProcessListener() {
                    @Override
                    public void onCompleted(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
                        logger.info("Transaction completed");
                        executeTransactionListener.onCompleted(transaction, transactionProcessDetails);
                    }

                    @Override
                    public void onStatusChanged(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
                        // Final states are not forwarded here; the outcome reaches the caller only
                        // through onCompleted, so a final status is not reported twice.
                        if (isStateFinal(transactionProcessDetails.getState())) {
                            logger.info("Status changed, final, ignored");
                        } else {
                            logger.info("Status changed, non-final, notifying");
                            // Passes the process's current abortability along with each non-final
                            // update.
                            executeTransactionListener.onStatusChanged(transaction, transactionProcessDetails, transactionProcess.canBeAborted());
                        }
                    }

                    @Override
                    public void onCustomerSignatureRequired(TransactionProcess transactionProcess, Transaction transaction) {
                        logger.info("Transaction is asking for a signature");
                        executeTransactionListener.onCustomerSignatureRequired();
                    }

                    @Override
                    public void onCustomerVerificationRequired(TransactionProcess transactionProcess, Transaction transaction) {
                        // Answered automatically: identity is confirmed as verified and the
                        // caller's listener is never consulted.
                        transactionProcess.continueWithCustomerIdentityVerified(true);
                    }

                    @Override
                    public void onApplicationSelectionRequired(TransactionProcess transactionProcess, Transaction transaction, List<ApplicationInformation> list) {
                        // Always continues with the first application offered, without asking the
                        // caller.
                        transactionProcess.continueWithSelectedApplication(list.get(0));
                    }
                });
        // The returned wrapper holds the SDK process started above.
        return new SdkCurrentExecuteProcess(transactionProcess);
    }

    @Override
    public SdkCurrentExecuteProcess executeTransaction(TransactionMode transactionMode,
                                                       TransactionParameters transactionParameters,
                                                       AccessoryParameters accessoryParameters,
                                                       TransactionProcessParameters transactionProcessParameters,
                                                       ExecuteTransactionListener executeTransactionListener) throws MposRuntimeException {
        TransactionProcess transactionProcess;
        // OFFLINE starts through the offline module; ONLINE and any unlisted mode use the provider
        // directly. Each branch builds its own listener wrapper around the same
        // executeTransactionListener.
        switch (transactionMode) {
            case OFFLINE:
                logger.info("Starting a transaction with transaction parameters in offline mode");
                transactionProcess = transactionProvider
                        .getOfflineModule()
                        .startTransaction(transactionParameters,
                                accessoryParameters,
                                transactionProcessParameters,
                                createTransactionProcessWithRegistrationListener(executeTransactionListener));
                break;
            case ONLINE:
                logger.info("Starting a transaction with transaction parameters in online mode");
                transactionProcess = transactionProvider.startTransaction(transactionParameters,
                        accessoryParameters,
                        transactionProcessParameters,
                        createTransactionProcessWithRegistrationListener(executeTransactionListener));
                break;
            default:
                logger.info("Starting a transaction with transaction parameters in online mode");
                transactionProcess = transactionProvider.startTransaction(transactionParameters,
                        accessoryParameters,
                        transactionProcessParameters,
                        createTransactionProcessWithRegistrationListener(executeTransactionListener));
                break;
        }

        return new SdkCurrentExecuteProcess(transactionProcess);
    }

    /**
     * Uses AccountParameters and takes no TransactionMode, so there is no offline branch. The
     * basic listener used here relays only status changes and completion.
     */
    @Override
    public SdkCurrentExecuteProcess executeTransaction(TransactionParameters transactionParameters,
                                                       AccountParameters accountParameters,
                                                       GeneralProcessTransactionListener generalProcessTransactionListener) {
        logger.info("Starting a transaction with transaction parameters and account parameters...");
        TransactionProcess transactionProcess = transactionProvider.startTransaction(transactionParameters,
                accountParameters,
                createBasicTransactionProcessWithRegistrationListener(generalProcessTransactionListener));
        return new SdkCurrentExecuteProcess(transactionProcess);
    }

    /**
     * Amends a transaction described by transactionParameters. OFFLINE uses the offline module and
     * any other mode the online provider; both paths use a basic listener and return no process
     * handle.
     */
    @Override
    public void amendTransaction(TransactionMode transactionMode,
                                 TransactionParameters transactionParameters,
                                 GeneralProcessTransactionListener generalProcessTransactionListener) throws MposRuntimeException {

        switch (transactionMode) {
            case OFFLINE:
                offlineAmend(transactionParameters, generalProcessTransactionListener);
                break;
            case ONLINE:
                onlineAmend(transactionParameters, generalProcessTransactionListener);
                break;
            default:
                //default behavior == Online
                onlineAmend(transactionParameters, generalProcessTransactionListener);
                break;
        }
    }

    @Override
    public SdkAccessoryModuleProvider getSdkAccessoryModuleProvider() {
        return sdkAccessoryModuleProvider;
    }

    /**
     * Casts to the concrete DefaultTransactionProvider to reach hardReset; like the other
     * delegating calls, it needs init first.
     */
    @Override
    public void hardReset() {
        ((DefaultTransactionProvider) transactionProvider).hardReset();
    }

    @Override
    public void synchronizeConfiguration(SynchronizeConfigurationProcessListener configurationProcessListener) {
        // Results go straight to the SDK listener with no translation.
        transactionProvider.synchronizeConfiguration(configurationProcessListener);
    }

    @Override
    public void submitTransactionsBatch(SubmitTransactionsBatchProcessListener submitTransactionsBatchProcessListener) {
        // Submits the transactions held by the offline module; the SDK listener receives the
        // outcome directly.
        transactionProvider.getOfflineModule().submitTransactionsBatch(submitTransactionsBatchProcessListener);
    }

    /**
     * Groups the terminal outcomes. Every listener in this class uses it to drop final-state
     * status updates, so the final result arrives only through onCompleted. Any state not listed
     * here counts as non-final and is forwarded.
     */
    private boolean isStateFinal(TransactionProcessDetailsState state) {
        switch (state) {
            case APPROVED:
            case ACCEPTED:
            case DECLINED:
            case ABORTED:
            case FAILED:
            case NOT_REFUNDABLE:
            case INCONCLUSIVE: {
                return true;
            }
            default: {
                return false;
            }

        }
    }

    /**
     * Converts the configured string with ParserUtils before applying it. The log line runs after
     * setLocale, so it shows the converted Locale rather than the raw string.
     */
    private void configureLocaleForTransactionProvider(String localeString) {
        Locale locale = ParserUtils.convertToLocale(localeString);
        transactionProvider.setLocale(locale);
        logger.info("Trying to set '" + locale.toString() + "' locale...");
    }

    /**
     * Used by all three branches of the mode-based executeTransaction. It behaves like the inline
     * listener of the session-based overload, with onRegistered added and left empty.
     */
    private TransactionProcessWithRegistrationListener createTransactionProcessWithRegistrationListener(ExecuteTransactionListener executeTransactionListener) {
        return new TransactionProcessWithRegistrationListener() {
            @Override
            public void onRegistered(TransactionProcess transactionProcess, Transaction transaction) {
                // intentionally left blank
            }

            @Override
            public void onCompleted(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
                logger.info("Transaction completed");
                executeTransactionListener.onCompleted(transaction, transactionProcessDetails);
            }

            @Override
            public void onStatusChanged(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
                if (isStateFinal(transactionProcessDetails.getState())) {
                    logger.info("Status changed, final, ignored");
                } else {
                    logger.info("Status changed, non-final, notifying");
                    executeTransactionListener.onStatusChanged(transaction, transactionProcessDetails, transactionProcess.canBeAborted());
                }
            }

            @Override
            public void onCustomerSignatureRequired(TransactionProcess transactionProcess, Transaction transaction) {
                logger.info("Transaction is asking for a signature");
                executeTransactionListener.onCustomerSignatureRequired();
            }

            @Override
            public void onCustomerVerificationRequired(TransactionProcess transactionProcess, Transaction transaction) {
                // As in the session-based listener, verification is confirmed without involving
                // the caller.
                transactionProcess.continueWithCustomerIdentityVerified(true);
            }

            @Override
            public void onApplicationSelectionRequired(TransactionProcess transactionProcess, Transaction transaction, List<ApplicationInformation> list) {
                // Picks list element 0; the caller never sees the choice.
                transactionProcess.continueWithSelectedApplication(list.get(0));
            }
        };
    }

    /**
     * Uses the paged overload only when includeReceipts, offset and limit are all non-null. For
     * example, offset 0 and limit 20 with includeReceipts null fall back to the filter-only
     * overload, so that offset and limit are not applied.
     */
    private void onlineQueryTransactionsWithFilter(FilterParameters filterParameters, Boolean includeReceipts, Integer offset, Integer limit, io.mpos.transactionprovider.QueryTransactionsListener providerListener) {
        logger.info("Querying transactions in online mode");
        if (includeReceipts != null && offset != null && limit != null) {
            transactionProvider.getTransactionModule().queryTransactions(filterParameters, includeReceipts, offset, limit, providerListener);
        } else {
            transactionProvider.getTransactionModule().queryTransactions(filterParameters, providerListener);
        }
    }

    /**
     * Status and completion go through createBasicTransactionProcessListener.
     */
    private void offlineAmend(TransactionParameters transactionParameters, GeneralProcessTransactionListener generalProcessTransactionListener) {
        logger.info("Starting an amend transaction in offline mode");
        transactionProvider.getOfflineModule().amendTransaction(transactionParameters, createBasicTransactionProcessListener(generalProcessTransactionListener));
    }

    /**
     * Called for ONLINE and for any mode other than OFFLINE.
     */
    private void onlineAmend(TransactionParameters transactionParameters, GeneralProcessTransactionListener generalProcessTransactionListener) {
        logger.info("Starting an amend transaction in online mode");
        transactionProvider.amendTransaction(transactionParameters, createBasicTransactionProcessListener(generalProcessTransactionListener));
    }

    /**
     * The identifier, transaction and error from the SDK callback are forwarded unchanged.
     */
    private void offlineGetTransaction(String transactionIdentifier, GetTransactionListener listener) {
        logger.info("Getting offline transaction, identifier=" + transactionIdentifier);
        transactionProvider.getOfflineModule().lookupTransaction(transactionIdentifier, (identifier, transaction, mposError) -> listener.onCompleted(identifier, transaction, mposError));
    }

    /**
     * Same forwarding as the offline lookup, but against the online transaction module.
     */
    private void onlineGetTransaction(String transactionIdentifier, GetTransactionListener listener) {
        logger.info("Getting transaction, identifier=" + transactionIdentifier);
        transactionProvider.getTransactionModule().lookupTransaction(transactionIdentifier, (identifier, transaction, mposError) -> listener.onCompleted(identifier, transaction, mposError));
    }

    /**
     * Used only by the AccountParameters overload of executeTransaction.
     */
    private BasicTransactionProcessWithRegistrationListener createBasicTransactionProcessWithRegistrationListener(GeneralProcessTransactionListener generalProcessTransactionListener) {
        return new BasicTransactionProcessWithRegistrationListener() {
            @Override
            public void onStatusChanged(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
                if (isStateFinal(transactionProcessDetails.getState())) {
                    logger.info("Status changed, final, ignored");
                } else {
                    logger.info("Status changed, non-final, notifying");
                    // Unlike the other listeners, abortability is read from the Transaction rather
                    // than the TransactionProcess.
                    generalProcessTransactionListener.onStatusChanged(transaction, transactionProcessDetails, transaction.canBeAborted());
                }
            }

            @Override
            public void onCompleted(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
                // Forwards completion without logging, unlike the execute listeners.
                generalProcessTransactionListener.onCompleted(transaction, transactionProcessDetails);
            }

            @Override
            public void onRegistered(TransactionProcess transactionProcess, Transaction transaction) {
                // intentionally left blank
            }
        };
    }

    /**
     * Used by both amend paths. It has no onRegistered callback, and final states are filtered as
     * in the other listeners.
     */
    private BasicTransactionProcessListener createBasicTransactionProcessListener(GeneralProcessTransactionListener generalProcessTransactionListener) {
        return new BasicTransactionProcessListener() {
            @Override
            public void onCompleted(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
                generalProcessTransactionListener.onCompleted(transaction, transactionProcessDetails);
            }

            @Override
            public void onStatusChanged(TransactionProcess transactionProcess, Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
                if (isStateFinal(transactionProcessDetails.getState())) {
                    logger.info("Status changed, final, ignored");
                } else {
                    logger.info("Status changed, non-final, notifying");
                    generalProcessTransactionListener.onStatusChanged(transaction, transactionProcessDetails, transactionProcess.canBeAborted());
                }
            }
        };
    }
}
