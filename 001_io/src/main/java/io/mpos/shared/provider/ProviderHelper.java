/*
 * Picks the concrete collaborators a provider runs on. Each factory method reads the provider mode
 * and returns a mock implementation for MOCK, and the backend, offline or storage-backed
 * implementation for any other mode. Online and offline variants of the same role differ in the
 * mode constant or the storage they are given. The class also routes a transaction to a card
 * workflow, first by transaction type and then by payment source, and maps connection types to a
 * wait after a failed connect. All methods are static and keep no state, so callers may use them
 * in any order.
 */
package io.mpos.shared.provider;

import io.mpos.accessory.processing.AccessoryProcessor;
import io.mpos.accessory.processing.OfflineFilterProcessor;
import io.mpos.accessory.processing.OfflineTxProcessor;
import io.mpos.accessory.processing.BackendAccessoryProcessor;
import io.mpos.accessory.processing.BackendAccountsProcessor;
import io.mpos.internal.processing.backend.BackendTransactionProcessor;
import io.mpos.accessory.processing.SydatraTxQueryProcessor;
import io.mpos.accessory.workflow.AccessoryWorkflow;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.processing.CredentialOperations;
import io.mpos.internal.processing.PaymentOperations;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.internal.processing.TransactionFilterOperations;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.internal.workflow.transaction.AccountTransactionWorkflow;
import io.mpos.internal.workflow.transaction.TransactionWorkflow;
import io.mpos.mock.accessory.MockBackend;
import io.mpos.mock.accessory.MockMerchantProvider;
import io.mpos.mock.accessory.MockPaymentAccessoryProvider;
import io.mpos.mock.accessory.MockTransactionProvider;
import io.mpos.mock.storage.MockStorage;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.offline.storage.DefaultStorageProvider;
import io.mpos.offline.storage.StorageProvider;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.DefaultTransactionWorkflow;
import io.mpos.shared.workflows.PaymentNFCChargeWorkflow;
import io.mpos.storage.couchbase.OfflineContext;
import io.mpos.transactions.TransactionMode;
import io.mpos.internal.workflow.polling.TransactionPollingWorkflow;
import io.mpos.workflow.magstripe.EmvChargeWorkflow;
import io.mpos.workflow.magstripe.EmvPaymentWorkflow;
import io.mpos.workflow.magstripe.MagstripeChargeWorkflow;
import io.mpos.workflow.magstripe.MagstripeRefundWorkflow;
import io.mpos.workflow.magstripe.NfcPaymentWorkflow;
import io.mpos.workflow.magstripe.NfcRefundWorkflow;
import io.mpos.workflow.magstripe.QuickChipIccWorkflow;
import io.mpos.workflow.magstripe.UsMagstripeWorkflow;
import io.mpos.workflow.payment.PaymentWorkflow;

import java.util.Locale;

/**
 * Helper class to retrieve correct transaction processor, accessory processor, account processor and storage manager depending on provider mode.
 *
 */
public class ProviderHelper {

    private static final String LOG_TAG = "ProviderHelper";

    /**
     * Private so the class is used only through its static methods.
     */
    private ProviderHelper() {
        //no instantiation
    }

    /**
     * Returns the card workflow for the transaction: PREAUTHORIZE shares the charge routing and
     * REFUND has its own. Any other type yields null, as does an unlisted payment source in either
     * branch, so callers must handle a null result.
     */
    public static AccessoryWorkflow getPaymentWorkflowForTransaction(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        AccessoryWorkflow paymentWorkflow = null;
        switch (transaction.getType()) {
            case PREAUTHORIZE:
            case CHARGE:
                paymentWorkflow = getPaymentWorkflowForChargeTransaction(transactionOperations, configuration, locale, transaction);
                break;
            case REFUND:
                paymentWorkflow = getPaymentWorkflowForRefundTransaction(transactionOperations, configuration, locale, transaction);
                break;
            default:
                break;
        }
        return paymentWorkflow;
    }

    /**
     * Unlike the other factories this ignores the provider mode: mock and real setups alike get a
     * DefaultTransactionWorkflow over whichever TransactionOperations they were handed.
     */
    public static TransactionWorkflow createTransactionWorkflow(TransactionOperations transactionOperations, Configuration configuration, Locale locale) {
        return new DefaultTransactionWorkflow(transactionOperations, configuration, locale);
    }

    /**
     * Builds a fresh polling workflow over the filter operations, with fixed numeric arguments. It
     * hands that workflow to the payment workflow with the shared localization and event bus
     * singletons, so each call gets its own polling workflow.
     */
    public static AccountTransactionWorkflow createAlternativeMethodTransactionWorkflow(Profiler profiler, Locale locale, TransactionOperations transactionOperations, TransactionFilterOperations transactionFilterOperations) {
        TransactionPollingWorkflow transactionPollingWorkflow = new TransactionPollingWorkflow(transactionFilterOperations, locale, 2L, 5000L, 2000L);
        return new PaymentWorkflow(profiler, transactionOperations, transactionPollingWorkflow, LocalizationServer.getInstance(), BusProvider.getInstance());
    }

    /**
     * For MOCK, a mock backend in ONLINE mode stands in for the server; any other mode gets the
     * backend processor with the whitelist cache, endpoints and options.
     */
    public static TransactionOperations createTransactionProcessor(Configuration configuration, WhitelistCache whitelistCache, DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockBackend(provider, TransactionMode.ONLINE, configuration);
            default:
                return new BackendTransactionProcessor(configuration, whitelistCache, deviceInformation, providerEndpoints, provider, providerOptions);
        }
    }

    /**
     * Offline counterpart of createTransactionProcessor: the mock is flagged OFFLINE. Real modes
     * get a processor over local storage and the receipt factory, with the provider mode passed
     * through to it.
     */
    public static TransactionOperations createOfflineTransactionProcessor(Configuration configuration, Provider provider, StorageProvider storageProvider, ReceiptFactory receiptFactory, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockBackend(provider, TransactionMode.OFFLINE, configuration);
            default:
                return new OfflineTxProcessor(configuration, storageProvider, receiptFactory, providerOptions.getProviderMode(), provider);
        }
    }

    /**
     * Query side of online transactions: the mock answers in ONLINE mode, and other modes get a
     * query processor built with the device information and endpoints.
     */
    public static TransactionFilterOperations createTransactionQueryProcessor(DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockTransactionProvider(provider, TransactionMode.ONLINE);
            default:
                return new SydatraTxQueryProcessor(deviceInformation, providerEndpoints, provider, providerOptions);
        }
    }

    /**
     * Offline queries use the storage provider and receipt factory; mock mode returns the mock
     * provider in OFFLINE mode.
     */
    public static TransactionFilterOperations createOfflineTransactionQueryProcessor(Provider provider, StorageProvider storageProvider, ReceiptFactory receiptFactory, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockTransactionProvider(provider, TransactionMode.OFFLINE);
            default:
                return new OfflineFilterProcessor(provider, storageProvider, receiptFactory);
        }
    }

    /**
     * Online accessory processing; the whitelist cache and endpoints are used only for non-mock
     * modes.
     */
    public static PaymentOperations createAccessoryProcessor(Configuration configuration, WhitelistCache whitelistCache, DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockPaymentAccessoryProvider(provider, configuration);
            default:
                return new AccessoryProcessor(configuration, whitelistCache, deviceInformation, providerEndpoints, provider, providerOptions);
        }
    }

    /**
     * In mock mode the online and offline accessory factories return the same kind of object;
     * other modes get a processor built from the provider alone.
     */
    public static PaymentOperations createOfflineAccessoryProcessor(Configuration configuration, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockPaymentAccessoryProvider(provider, configuration);
            default:
                return new BackendAccessoryProcessor(provider);
        }
    }

    /**
     * Takes the mode directly instead of reading it from ProviderOptions, and creates its own
     * ProviderEndpoints rather than taking one from the caller.
     */
    public static CredentialOperations createAccountProcessor(final DeviceInformation deviceInformation, AssetsLoader assetsLoader, final ProviderMode providerMode) {
        switch (providerMode) {
            case MOCK:
                return new MockMerchantProvider();
            default:
                return new BackendAccountsProcessor(deviceInformation, new ProviderEndpoints(), assetsLoader, providerMode);
        }
    }

    /**
     * Non-mock modes build the storage chain in order: an offline context from the device's
     * Couchbase context and the options, then a display line helper over it. The storage provider
     * is built over that helper with the device's ISO 8601 date format.
     */
    public static StorageProvider createStorageManager(final ProviderOptions providerOptions, final DeviceInformation deviceInformation, final Provider provider) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockStorage(provider);
            default:
                OfflineContext offlineContext = new OfflineContext(deviceInformation.getCouchbaseContext(), providerOptions);
                DisplayLineHelper displayLineHelper = new DisplayLineHelper(offlineContext);
                return new DefaultStorageProvider(displayLineHelper, deviceInformation.getISO8601DateFormat());
        }
    }

    /**
     * Wait in milliseconds after a failed connect: 1000 for Bonjour, external accessory, audio
     * jack and unknown, and 5000 for serial port and TCP. The switch has no default, so any other
     * constant reaches the return of 0, and a null type throws NullPointerException.
     */
    public static long getTimeoutAfterConnectFailure(AccessoryConnectionType accessoryConnectionType) {
        switch (accessoryConnectionType) {
            case BONJOUR:
            case EXTERNAL_ACCESSORY:
            case AUDIO_JACK:
            case UNKNOWN:
                return 1000L;
            case SERIAL_PORT:
            case TCP:
                return 5000L;
        }

        return 0L;
    }

    private static AccessoryWorkflow getPaymentWorkflowForChargeTransaction(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        AccessoryWorkflow paymentWorkflow = null;
        // Both flags come from the configuration's processing options and are read before the
        // switch, though each one affects only a single source.
        boolean isQuickChipMode = configuration.getProcessingOptionsContainer().getAccessoryBehaviors().contains(ProcessingOption.AccessoryBehavior.QUICK_CHIP);
        boolean isUsMagstripe = configuration.getProcessingOptionsContainer().requiresCreditDebitSelection();

        switch (transaction.getPaymentDetails().getSource()) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                // When credit/debit selection is required, magstripe charges take the US workflow;
                // otherwise they take the generic magstripe charge workflow.
                if (isUsMagstripe) {
                    paymentWorkflow = new UsMagstripeWorkflow(transactionOperations, configuration, locale, transaction);
                } else {
                    paymentWorkflow = new MagstripeChargeWorkflow(transactionOperations, configuration, locale, transaction);
                }
                break;
            case ICC:
                // Transaction mode is checked before quick chip, so an offline ICC charge gets
                // NfcPaymentWorkflow whatever the quick chip flag says. An online ICC charge uses
                // quick chip when configured, otherwise the EMV charge flow.
                if (transaction.getMode() == TransactionMode.OFFLINE) {
                    paymentWorkflow = new NfcPaymentWorkflow(transactionOperations, configuration, locale, transaction);
                } else if (isQuickChipMode) {
                    paymentWorkflow = new QuickChipIccWorkflow(transactionOperations, configuration, locale, transaction);
                } else {
                    paymentWorkflow = new EmvChargeWorkflow(transactionOperations, configuration, locale, transaction);
                }
                break;
            case NFC_MAGSTRIPE:
            case NFC_ICC:
                // Both contactless sources share one charge workflow.
                paymentWorkflow = new PaymentNFCChargeWorkflow(transactionOperations, configuration, locale, transaction);
                break;
            default:
                break;
        }
        return paymentWorkflow;
    }

    /**
     * Refund routing has no configuration switches: only the payment source chooses, and an
     * unlisted source returns null.
     */
    private static AccessoryWorkflow getPaymentWorkflowForRefundTransaction(TransactionOperations transactionOperations, Configuration configuration, Locale locale, DefaultTransaction transaction) {
        AccessoryWorkflow paymentWorkflow = null;

        switch (transaction.getPaymentDetails().getSource()) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                paymentWorkflow = new MagstripeRefundWorkflow(transactionOperations, configuration, locale, transaction);
                break;
            case ICC:
                paymentWorkflow = new EmvPaymentWorkflow(transactionOperations, configuration, locale, transaction);
                break;
            case NFC_MAGSTRIPE:
            case NFC_ICC:
                paymentWorkflow = new NfcRefundWorkflow(transactionOperations, configuration, locale, transaction);
                break;
            default:
                break;
        }
        return paymentWorkflow;
    }
}
