/*
 * Builds the objects a payment session needs and picks the workflow for a transaction. Workflow
 * choice goes in two steps: first the transaction type picks charge, refund or gift-card handling,
 * then the card's payment source and flags from the configuration's processing options pick the
 * concrete class. The service factories come in online/offline pairs, and all except
 * createAccountProcessor branch on the mode in ProviderOptions. Offline services take storage and
 * a queue from the caller, typically from createStorageManager. Nothing is cached; each call
 * builds new objects.
 */
package io.mpos.shared.provider;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.core.database.couchbase.CouchbaseConnection;
import io.mpos.core.database.couchbase.CouchbaseStorageAdapter;
import io.mpos.core.mock.backend.MockAccessoryProcessor;
import io.mpos.core.mock.backend.MockAccountProcessor;
import io.mpos.mock.backend.MockBackend;
import io.mpos.mock.backend.MockTransactionProvider;
import io.mpos.core.mock.storage.MockStorageManager;
import io.mpos.core.offline.OfflineQueue;
import io.mpos.core.AccessoryProcessor;
import io.mpos.core.EnvironmentUrls;
import io.mpos.core.TransactionQueryService;
import io.mpos.core.TransactionService;
import io.mpos.sydatra.service.SydatraAccessoryProcessor;
import io.mpos.sydatra.service.SydatraAccountsProcessor;
import io.mpos.core.processors.sydatra.SydatraOfflineAccessoryProcessor;
import io.mpos.core.processors.sydatra.SydatraOfflineQueryProcessor;
import io.mpos.core.processors.sydatra.SydatraOfflineTransactionService;
import io.mpos.core.processors.sydatra.SydatraTransactionQueryProcessor;
import io.mpos.core.processors.sydatra.SydatraTransactionService;
import io.mpos.core.processors.sydatra.network.requests.builders.SydatraRequestBuilder;
import io.mpos.emv.storage.OfflineStorage;
import io.mpos.core.storage.OfflineStorageManager;
import io.mpos.accessory.workflow.WorkflowControl;
import io.mpos.core.workflows.alternative.PaymentWorkflow;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.workflow.giftcard.GiftCardWorkflow;
import io.mpos.workflow.magstripe.IccRefundWorkflow;
import io.mpos.workflow.magstripe.PaymentIccChargeWorkflow;
import io.mpos.core.workflows.payment.PaymentIccOfflineChargeWorkflow;
import io.mpos.workflow.magstripe.PaymentMagstripeChargeWorkflow;
import io.mpos.workflow.magstripe.PaymentMagstripeRefundWorkflow;
import io.mpos.workflow.magstripe.PaymentMotoWorkflow;
import io.mpos.workflow.magstripe.PaymentNfcRefundWorkflow;
import io.mpos.workflow.magstripe.PaymentQuickChipIccChargeWorkflow;
import io.mpos.workflow.magstripe.PaymentQuickChipIccRefundWorkflow;
import io.mpos.workflow.magstripe.PaymentUsMagstripeChargeWorkflow;
import io.mpos.workflow.magstripe.PaymentUsMagstripeRefundWorkflow;
import io.mpos.workflow.magstripe.PaymentUsNfcRefundWorkflow;
import io.mpos.payment.support.TransactionPoller;
import io.mpos.workflow.transaction.InteractiveTransactionWorkflow;
import io.mpos.platform.AbstractImageHelper;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.offline.TransactionToOfflineTransactionDtoConverter;
import io.mpos.shared.processors.AbstractAccountProcessor;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.DefaultTransactionWorkflow;
import io.mpos.shared.workflows.PaymentNfcChargeWorkflow;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.Locale;

/**
 * Static factories that choose mock or real implementations and the payment workflow for a
 * transaction. Only MOCK is tested for; every other mode gets the Sydatra or Couchbase-backed
 * implementation.
 */
public class ProviderHelper {

    private static final String LOG_TAG = "ProviderHelper";

    /**
     * Only static members, so no instances are made.
     */
    private ProviderHelper() {
    }

    /**
     * Routes on the transaction type. A charge goes to the gift-card workflow when its workflow
     * type is GIFT_CARD and to the charge selection otherwise. A pre-authorization always uses the
     * charge selection. Any refund goes to the refund selection, whatever its workflow type.
     * Activation, balance inquiry and cash-out go to the gift-card workflow. Any other type yields
     * null, which callers must handle.
     */
    public static WorkflowControl getPaymentWorkflowForTransaction(TransactionService transactionService, Configuration configuration,
                                                                   Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory workflowFragmentFactory,
                                                                   AbstractImageHelper imageHelper) {
        WorkflowControl workflow;

        switch (transaction.getType()) {
            case CHARGE:
                if (transaction.getWorkflow() == TransactionWorkflowType.GIFT_CARD) {
                    workflow = getPaymentWorkflowForGiftCardTransaction(transactionService, configuration,
                            locale, transaction, workflowFragmentFactory);
                } else {
                    workflow = getPaymentWorkflowForChargeTransaction(transactionService, configuration,
                            locale, transaction, workflowFragmentFactory, imageHelper);
                }
                break;
            case PREAUTHORIZE:
                workflow = getPaymentWorkflowForChargeTransaction(transactionService, configuration,
                        locale, transaction, workflowFragmentFactory, imageHelper);
                break;
            case REFUND:
                workflow = getPaymentWorkflowForRefundTransaction(transactionService, configuration,
                        locale, transaction, workflowFragmentFactory);
                break;
            case ACTIVATION:
            case BALANCE_INQUIRY:
            case CASHOUT:
                workflow = getPaymentWorkflowForGiftCardTransaction(transactionService, configuration,
                        locale, transaction, workflowFragmentFactory);
                break;
            default:
                workflow = null;
        }

        return workflow;
    }

    /**
     * Passes every argument straight through to DefaultTransactionWorkflow, with no check of the
     * provider mode.
     */
    public static InteractiveTransactionWorkflow createTransactionWorkflow(TransactionService transactionService, Configuration configuration,
                                                                 Locale locale, WorkflowFragmentFactory workflowFragmentFactory, AbstractImageHelper workflowImageCache) {
        return new DefaultTransactionWorkflow(transactionService, configuration, locale, workflowFragmentFactory,
                workflowImageCache);
    }

    public static PaymentWorkflow createAlternativeMethodTransactionWorkflow(Profiler profiler, Locale locale, TransactionService transactionService, TransactionQueryService transactionQueryService) {
        // The poller reads status through the given query service. The built workflow also uses
        // the process-wide LocalizationServer and BusProvider instances.
        TransactionPoller transactionPoller = new TransactionPoller(transactionQueryService, locale, 2L, 5000, 2000);
        return new PaymentWorkflow(profiler, transactionService, transactionPoller, LocalizationServer.getInstance(), BusProvider.getInstance());
    }

    public static TransactionService createTransactionProcessor(Configuration configuration,
                                                                WhitelistCache whitelistCache, DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, Provider provider,
                                                                ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                // The online mock builds its own storage here, while the offline mock uses storage
                // supplied by the caller.
                OfflineStorage storageManager = createStorageManager(providerOptions, deviceInformation, provider);
                return new MockBackend(provider, TransactionMode.ONLINE, configuration, storageManager);
            default:
                // One DTOConversionHelper instance is shared by the offline-transaction converter,
                // the request builder and the service.
                DTOConversionHelper dtoConversionHelper = new DTOConversionHelper();
                TransactionToOfflineTransactionDtoConverter transactionToOfflineTransactionDtoConverter = new TransactionToOfflineTransactionDtoConverter(
                        dtoConversionHelper, deviceInformation.getISO8601DateFormat());
                SydatraRequestBuilder requestBuilder = new SydatraRequestBuilder(deviceInformation,
                        environmentUrls, providerOptions, dtoConversionHelper, transactionToOfflineTransactionDtoConverter);
                return new SydatraTransactionService(configuration, whitelistCache, providerOptions, provider, dtoConversionHelper, requestBuilder);
        }
    }

    public static TransactionService createOfflineTransactionProcessor(Configuration configuration, Provider provider, OfflineStorage offlineStorage, OfflineQueue offlineQueue, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                // The mock ignores the offline queue; only the Sydatra service consumes it.
                return new MockBackend(provider, TransactionMode.OFFLINE, configuration, offlineStorage);
            default:
                // The provider mode is forwarded, so the offline service knows which non-mock mode
                // it runs in.
                return new SydatraOfflineTransactionService(configuration, offlineStorage, offlineQueue, providerOptions.getProviderMode(), provider);
        }
    }

    public static TransactionQueryService createTransactionQueryProcessor(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                // The mock takes only the provider and a fixed ONLINE mode; device information and
                // URLs are not used.
                return new MockTransactionProvider(provider, TransactionMode.ONLINE);
            default:
                return new SydatraTransactionQueryProcessor(deviceInformation, environmentUrls, provider, providerOptions);
        }
    }

    public static TransactionQueryService createOfflineTransactionQueryProcessor(Provider provider, OfflineStorage storageManager, OfflineQueue offlineQueue, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                // This mock uses neither the storage nor the queue.
                return new MockTransactionProvider(provider, TransactionMode.OFFLINE);
            default:
                return new SydatraOfflineQueryProcessor(provider, storageManager, offlineQueue);
        }
    }

    public static AccessoryProcessor createAccessoryProcessor(Configuration configuration,
                                                              WhitelistCache whitelistCache, DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                // The online and offline mocks are built the same way, from provider and
                // configuration only.
                return new MockAccessoryProcessor(provider, configuration);
            default:
                return new SydatraAccessoryProcessor(configuration, whitelistCache, deviceInformation, environmentUrls,
                        provider, providerOptions);
        }
    }

    public static AccessoryProcessor createOfflineAccessoryProcessor(Configuration configuration, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockAccessoryProcessor(provider, configuration);
            default:
                // The offline Sydatra processor gets only the provider, with no configuration,
                // whitelist or URLs.
                return new SydatraOfflineAccessoryProcessor(provider);
        }
    }

    /**
     * Takes a ProviderMode directly rather than ProviderOptions. The real processor gets a new
     * default EnvironmentUrls instead of one from the caller.
     */
    public static AbstractAccountProcessor createAccountProcessor(DeviceInformation deviceInformation, AssetsLoader assetsLoader, ProviderMode providerMode) {
        switch (providerMode) {
            case MOCK:
                return new MockAccountProcessor(providerMode);
            default:
                return new SydatraAccountsProcessor(deviceInformation, new EnvironmentUrls(), assetsLoader, providerMode);
        }
    }

    public static OfflineStorage createStorageManager(ProviderOptions providerOptions, DeviceInformation deviceInformation, Provider provider) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockStorageManager(provider);
            default:
                // Each call opens a new Couchbase connection and wraps it in a new adapter and
                // manager, so two calls give two independent stores.
                CouchbaseConnection couchbaseConnection = new CouchbaseConnection(deviceInformation.getCouchbaseContext(), providerOptions);
                CouchbaseStorageAdapter storageAdapter = new CouchbaseStorageAdapter(couchbaseConnection);
                return new OfflineStorageManager(storageAdapter, deviceInformation.getISO8601DateFormat());
        }
    }

    /**
     * UNKNOWN falls in the shorter group. Connection types not listed here fall to 0.
     */
    public static long getTimeoutAfterConnectFailure(AccessoryConnectionType connectionType) {
        switch (connectionType) {
            case UNKNOWN:
            case BONJOUR:
            case EXTERNAL_ACCESSORY:
            case AUDIO_JACK:
                return 1000;
            case TCP:
            case SERIAL_PORT:
                return 5000;
            default:
                return 0;
        }
    }

    private static WorkflowControl getPaymentWorkflowForChargeTransaction(TransactionService transactionService, Configuration configuration,
                                                                          Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory, AbstractImageHelper workflowImageCache) {
        WorkflowControl workflow;
        // Both flags are read before the switch, even for sources that ignore them.
        boolean quickChip = configuration.getProcessingOptionsContainer().getBehaviors()
                .contains(ProcessingOptions.Behavior.QUICK_CHIP);
        boolean usMagstripe = configuration.getProcessingOptionsContainer().isUsMagstripeWorkflow();

        // The payment source of the transaction's details picks the workflow family.
        switch (transaction.getPaymentDetails().getSource()) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                if (usMagstripe) {
                    workflow = new PaymentUsMagstripeChargeWorkflow(transactionService, configuration,
                            locale, transaction, fragmentFactory, workflowImageCache);
                } else {
                    workflow = new PaymentMagstripeChargeWorkflow(transactionService, configuration,
                            locale, transaction, fragmentFactory, workflowImageCache);
                }
                break;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                workflow = new PaymentNfcChargeWorkflow(transactionService, configuration, locale, transaction,
                        fragmentFactory, workflowImageCache);
                break;
            case ICC:
                // Offline mode is checked first, so an offline ICC charge uses the offline
                // workflow even when QUICK_CHIP is set.
                if (transaction.getMode() == TransactionMode.OFFLINE) {
                    workflow = new PaymentIccOfflineChargeWorkflow(transactionService, configuration, locale,
                            transaction, fragmentFactory, workflowImageCache);
                } else if (quickChip) {
                    workflow = new PaymentQuickChipIccChargeWorkflow(transactionService, configuration,
                            locale, transaction, fragmentFactory, workflowImageCache);
                } else {
                    workflow = new PaymentIccChargeWorkflow(transactionService, configuration, locale,
                            transaction, fragmentFactory, workflowImageCache);
                }
                break;
            case MANUAL:
                // Manual entry gets no image cache, unlike the card-read charge workflows.
                workflow = new PaymentMotoWorkflow(transactionService, configuration, locale, transaction, fragmentFactory);
                break;
            default:
                // Any other source gives null, and so does getPaymentWorkflowForTransaction.
                workflow = null;
        }

        return workflow;
    }

    /**
     * Unlike the charge selection, this has no MANUAL case, so manual refunds get null, and
     * offline mode is not looked at.
     */
    private static WorkflowControl getPaymentWorkflowForRefundTransaction(TransactionService transactionService, Configuration configuration,
                                                                          Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory) {
        WorkflowControl workflow;
        boolean usMagstripe = configuration.getProcessingOptionsContainer().isUsMagstripeWorkflow();
        // This one flag picks the US variant for both contactless and chip refunds; magstripe
        // refunds use only the US magstripe flag.
        boolean usEmvRefundWorkflow = configuration.getProcessingOptionsContainer().getBehaviors()
                .contains(ProcessingOptions.Behavior.US_EMV_REFUND_WORKFLOW);

        switch (transaction.getPaymentDetails().getSource()) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                if (usMagstripe) {
                    workflow = new PaymentUsMagstripeRefundWorkflow(transactionService, configuration, locale,
                            transaction, fragmentFactory);
                } else {
                    workflow = new PaymentMagstripeRefundWorkflow(transactionService, configuration, locale,
                            transaction, fragmentFactory);
                }
                break;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                if (usEmvRefundWorkflow) {
                    workflow = new PaymentUsNfcRefundWorkflow(transactionService, configuration, locale, transaction,
                            fragmentFactory);
                } else {
                    workflow = new PaymentNfcRefundWorkflow(transactionService, configuration, locale, transaction,
                            fragmentFactory);
                }
                break;
            case ICC:
                if (usEmvRefundWorkflow) {
                    workflow = new PaymentQuickChipIccRefundWorkflow(transactionService, configuration, locale,
                            transaction, fragmentFactory);
                } else {
                    workflow = new IccRefundWorkflow(transactionService, configuration, locale, transaction,
                            fragmentFactory);
                }
                break;
            default:
                workflow = null;
        }

        return workflow;
    }

    private static WorkflowControl getPaymentWorkflowForGiftCardTransaction(TransactionService transactionService, Configuration configuration,
                                                                            Locale locale, DefaultTransaction transaction, WorkflowFragmentFactory fragmentFactory) {
        // The payment source doesn't matter here, and no image helper is passed.
        return new GiftCardWorkflow(transactionService, configuration, locale, transaction, fragmentFactory);
    }

}
