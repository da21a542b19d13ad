/*
 * Picks and builds the parts a provider runs with: payment workflows for a transaction, online and
 * offline transaction and query processors, accessory sessions, account processors and storage
 * managers. The processor, session and storage factories branch on the provider mode, returning a
 * mock implementation for MOCK and the real one for every other mode. Workflow selection takes two
 * steps. The transaction type first chooses a charge, refund or gift-card path, and then a private
 * helper picks a concrete workflow from the card source and the configuration's processing
 * options. All methods are static and share no state, so they can be called in any order.
 */
package io.mpos.shared.provider;

import io.mpos.core.database.couchbase.CouchbaseConfiguration;
import io.mpos.core.database.couchbase.CouchbaseStore;
import io.mpos.core.mock.processors.MockAccessoryProcessor;
import io.mpos.core.mock.processors.MockAccountProcessor;
import io.mpos.core.mock.processors.MockTransactionProcessor;
import io.mpos.core.mock.processors.MockTransactionQueryProcessor;
import io.mpos.core.mock.storage.MockStorageManager;
import io.mpos.core.processors.EndpointProvider;
import io.mpos.core.processors.TransactionProcessor;
import io.mpos.core.processors.TransactionQueryProcessor;
import io.mpos.core.processors.TransactionSession;
import io.mpos.core.processors.impl.AccessoryProcessor;
import io.mpos.core.processors.impl.AccountProcessor;
import io.mpos.core.processors.impl.OfflineAccessoryProcessor;
import io.mpos.core.processors.impl.OfflineTransactionProcessor;
import io.mpos.core.processors.impl.OfflineTransactionQueryProcessor;
import io.mpos.core.processors.impl.OnlineTransactionProcessor;
import io.mpos.core.processors.impl.OnlineTransactionQueryProcessor;
import io.mpos.core.configuration.options.ProcessingOption;
import io.mpos.core.offline.OfflineDataStore;
import io.mpos.core.storage.PersistentStorageManager;
import io.mpos.core.storage.StorageManager;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.AbstractAccountProcessor;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.DefaultTransactionWorkflow;
import io.mpos.shared.workflows.PaymentNfcChargeWorkflow;
import io.mpos.core.transaction.PaymentWorkflow;
import io.mpos.core.transaction.alternative.AlternativeMethodTransactionWorkflow;
import io.mpos.core.transaction.manual.ManualEntryHandler;
import io.mpos.core.transaction.giftcard.GiftCardTransactionWorkflow;
import io.mpos.core.transaction.payment.IccChargeWorkflow;
import io.mpos.core.transaction.payment.IccRefundWorkflow;
import io.mpos.core.transaction.payment.MagneticStripeChargeWorkflow;
import io.mpos.core.transaction.payment.MagneticStripeRefundWorkflow;
import io.mpos.core.transaction.payment.ManualChargeWorkflow;
import io.mpos.core.transaction.payment.NfcRefundWorkflow;
import io.mpos.core.transaction.payment.NfcUsEmvRefundWorkflow;
import io.mpos.core.transaction.payment.OfflineIccChargeWorkflow;
import io.mpos.core.transaction.payment.QuickChipChargeWorkflow;
import io.mpos.core.transaction.payment.SecondaryMagneticStripeChargeWorkflow;
import io.mpos.core.transaction.payment.SecondaryMagneticStripeRefundWorkflow;
import io.mpos.core.transaction.payment.UsEmvRefundWorkflow;
import io.mpos.core.transaction.workflow.TransactionWorkflow;
import io.mpos.core.transaction.polling.PollingStrategy;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.Locale;

public class ProviderHelper {

    private static final String LOG_TAG = "ProviderHelper";

    /**
     * Private so the class cannot be instantiated; every member is reached through the class name.
     */
    private ProviderHelper() {
        // utility class
    }

    /**
     * Returns null when the type is none of the six listed. It also returns null when the chosen
     * helper finds no workflow for the card source, so callers must handle a null result.
     * Pre-authorizations always take the charge path, even with a GIFT_CARD workflow type; only
     * CHARGE checks the workflow type.
     */
    public static PaymentWorkflow getPaymentWorkflowForTransaction(TransactionProcessor transactionProcessor, Configuration configuration, Locale currentLocale, DefaultTransaction transaction) {
        PaymentWorkflow paymentWorkflow = null;

        switch (transaction.getType()) {
            case PREAUTHORIZE:
                paymentWorkflow = getPaymentWorkflowForChargeTransaction(transactionProcessor, configuration, currentLocale, transaction);
                break;
            case CHARGE:
                // The workflow type is checked before the card source, so a GIFT_CARD charge read
                // by magnetic stripe gets the gift-card workflow, not a magnetic-stripe charge
                // workflow.
                if (transaction.getWorkflow() == TransactionWorkflowType.GIFT_CARD) {
                    paymentWorkflow = getPaymentWorkflowForGiftCardTransaction(transactionProcessor, configuration, currentLocale, transaction);
                } else {
                    paymentWorkflow = getPaymentWorkflowForChargeTransaction(transactionProcessor, configuration, currentLocale, transaction);
                }
                break;
            case REFUND:
                paymentWorkflow = getPaymentWorkflowForRefundTransaction(transactionProcessor, configuration, currentLocale, transaction);
                break;
            case CASHOUT:
            // Cash-out, activation and balance inquiry fall through to one branch and always get
            // the gift-card workflow, whatever their card source.
            case ACTIVATION:
            case BALANCE_INQUIRY:
                paymentWorkflow = getPaymentWorkflowForGiftCardTransaction(transactionProcessor, configuration, currentLocale, transaction);
                break;
            default:
                break;
        }

        return paymentWorkflow;
    }

    /**
     * Builds a new DefaultTransactionWorkflow from the given processor, configuration and locale
     * on each call.
     */
    public static TransactionWorkflow createTransactionWorkflow(TransactionProcessor transactionProcessor, Configuration configuration, Locale currentLocale) {
        return new DefaultTransactionWorkflow(transactionProcessor, configuration, currentLocale);
    }

    public static AlternativeMethodTransactionWorkflow createAlternativeMethodTransactionWorkflow(Profiler profiler, Locale currentLocale, TransactionProcessor transactionProcessor, TransactionQueryProcessor transactionQueryProcessor) {
        // Polling for the alternative-method workflow runs against the given query processor. The
        // three numeric arguments are passed by position, so their order must match the
        // PollingStrategy constructor.
        PollingStrategy pollingStrategy = new PollingStrategy(transactionQueryProcessor, currentLocale, 2L, 5000L, 2000L);
        // Localization and the event bus come from their shared singletons, not from parameters,
        // so every workflow built here uses the same instances.
        return new AlternativeMethodTransactionWorkflow(profiler, transactionProcessor, pollingStrategy, LocalizationServer.getInstance(), BusProvider.getInstance());
    }

    public static TransactionProcessor createTransactionProcessor(Configuration configuration, WhitelistCache whitelistCache, DeviceInformation deviceInformation, EndpointProvider endpointProvider, Provider provider, ProviderOptions providerOptions) {
        // Switching on a null provider mode throws NullPointerException, so providerOptions must
        // carry a mode; every mode other than MOCK gets the online processor.
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                // The mock is given ONLINE here, while the offline factory below gives OFFLINE to
                // the same class; that mode argument is the only difference between the two mocks.
                return new MockTransactionProcessor(provider, TransactionMode.ONLINE, configuration);
            default:
                return new OnlineTransactionProcessor(configuration, whitelistCache, deviceInformation, endpointProvider, provider, providerOptions);
        }
    }

    public static TransactionProcessor createOfflineTransactionProcessor(Configuration configuration, Provider parentProvider, StorageManager storageManager, OfflineDataStore offlineDataStore, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockTransactionProcessor(parentProvider, TransactionMode.OFFLINE, configuration);
            default:
                // The real offline processor gets the provider mode, the storage manager and the
                // offline data store, so those must exist before this call, for example from
                // createStorageManager.
                return new OfflineTransactionProcessor(configuration, storageManager, offlineDataStore, providerOptions.getProviderMode(), parentProvider);
        }
    }

    public static TransactionQueryProcessor createTransactionQueryProcessor(DeviceInformation deviceInformation, EndpointProvider endpointProvider, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockTransactionQueryProcessor(provider, TransactionMode.ONLINE);
            default:
                return new OnlineTransactionQueryProcessor(deviceInformation, endpointProvider, provider, providerOptions);
        }
    }

    public static TransactionQueryProcessor createOfflineTransactionQueryProcessor(Provider provider, StorageManager storageManager, OfflineDataStore offlineDataStore, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockTransactionQueryProcessor(provider, TransactionMode.OFFLINE);
            default:
                // The real offline query processor works from the storage manager and offline data
                // store instead of device information and endpoints.
                return new OfflineTransactionQueryProcessor(provider, storageManager, offlineDataStore);
        }
    }

    public static TransactionSession createAccessoryProcessor(Configuration configuration, WhitelistCache whitelistCache, DeviceInformation deviceInformation, EndpointProvider endpointProvider, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                // Both accessory factories return a MockAccessoryProcessor in MOCK mode, so a mock
                // setup gives online and offline accessory sessions of the same type.
                return new MockAccessoryProcessor(provider, configuration);
            default:
                return new AccessoryProcessor(configuration, whitelistCache, deviceInformation, endpointProvider, provider, providerOptions);
        }
    }

    public static TransactionSession createOfflineAccessoryProcessor(Configuration configuration, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockAccessoryProcessor(provider, configuration);
            default:
                // The offline accessory session receives only the provider; configuration and
                // options are not passed on in this branch.
                return new OfflineAccessoryProcessor(provider);
        }
    }

    /**
     * Takes the provider mode directly instead of reading it from ProviderOptions as the other
     * factories do.
     */
    public static AbstractAccountProcessor createAccountProcessor(DeviceInformation deviceInformation, AssetsLoader assetsLoader, ProviderMode providerMode) {
        switch (providerMode) {
            case MOCK:
                return new MockAccountProcessor(providerMode);
            default:
                // Creates a new EndpointProvider on each call instead of receiving one as a
                // parameter.
                return new AccountProcessor(deviceInformation, new EndpointProvider(), assetsLoader, providerMode);
        }
    }

    public static StorageManager createStorageManager(ProviderOptions providerOptions, DeviceInformation deviceInformation, Provider parentProvider) {
        StorageManager storageManager = null;

        // The default label comes before MOCK, but Java matches case labels regardless of their
        // position, so MOCK still gets the mock manager and every other mode the persistent one.
        switch (providerOptions.getProviderMode()) {
            default:
                // The persistent path chains three objects. First a Couchbase configuration is
                // built from the device's Couchbase context and the options. A store is then built
                // on that configuration, and finally a storage manager takes the store and the
                // device's ISO 8601 date format.
                CouchbaseConfiguration couchbaseConfiguration = new CouchbaseConfiguration(deviceInformation.getCouchbaseContext(), providerOptions);
                CouchbaseStore couchbaseStore = new CouchbaseStore(couchbaseConfiguration);
                storageManager = new PersistentStorageManager(couchbaseStore, deviceInformation.getISO8601DateFormat());
                break;
            case MOCK:
                storageManager = new MockStorageManager(parentProvider);
                break;
        }

        return storageManager;
    }

    /**
     * TCP and SERIAL_PORT give 5000. UNKNOWN, BONJOUR, EXTERNAL_ACCESSORY and AUDIO_JACK give
     * 1000, and any other connection type gives 0. A null type throws NullPointerException at the
     * switch.
     */
    public static long getTimeoutAfterConnectFailure(AccessoryConnectionType accessoryConnectionType) {
        switch (accessoryConnectionType) {
            case UNKNOWN:
                return 1000;
            case BONJOUR:
                return 1000;
            case TCP:
                return 5000;
            case SERIAL_PORT:
                return 5000;
            case EXTERNAL_ACCESSORY:
                return 1000;
            case AUDIO_JACK:
                return 1000;
            default:
                return 0;
        }
    }

    private static PaymentWorkflow getPaymentWorkflowForChargeTransaction(TransactionProcessor transactionProcessor, Configuration configuration, Locale currentLocale, DefaultTransaction transaction) {
        PaymentWorkflow paymentWorkflow = null;
        // Quick Chip counts as enabled only when QUICK_CHIP is in the configuration's processing
        // option set; both flags are read before the switch even for sources that ignore them.
        boolean isQuickChipEnabled = configuration.getProcessingOptionsContainer().getProcessingOptions().contains(ProcessingOption.QUICK_CHIP);

        boolean supportsSecondaryMagStripeWorkflow = configuration.getProcessingOptionsContainer().isSecondaryMagneticStripeEnabled();
        switch (transaction.getPaymentDetails().getSource()) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                // Swiped reads and fallback swipes share this branch, so the secondary
                // magnetic-stripe option changes the workflow for both.
                if (supportsSecondaryMagStripeWorkflow) {
                    paymentWorkflow = new SecondaryMagneticStripeChargeWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                } else {
                    paymentWorkflow = new MagneticStripeChargeWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                }
                break;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                paymentWorkflow = new PaymentNfcChargeWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                break;
            case ICC:
                // Offline mode is tested first, so an OFFLINE ICC charge with QUICK_CHIP set still
                // gets OfflineIccChargeWorkflow; Quick Chip only matters for ICC charges that are
                // not offline.
                if (transaction.getMode() == TransactionMode.OFFLINE) {
                    paymentWorkflow = new OfflineIccChargeWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                } else if (isQuickChipEnabled) {
                    paymentWorkflow = new QuickChipChargeWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                } else {
                    paymentWorkflow = new IccChargeWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                }
                break;
            case MANUAL:
                // Each manual workflow gets its own new ManualEntryHandler instance.
                paymentWorkflow = new ManualChargeWorkflow(transactionProcessor, configuration, currentLocale, transaction, new ManualEntryHandler());
                break;
            // Any source not listed above leaves the workflow null.
            default:
                break;
        }

        return paymentWorkflow;
    }

    /**
     * Only magnetic stripe, NFC and ICC sources get a refund workflow; a MANUAL or any other
     * source returns null. The US EMV refund option affects both contactless and contact chip
     * refunds, while the secondary magnetic-stripe option affects only swiped refunds.
     */
    private static PaymentWorkflow getPaymentWorkflowForRefundTransaction(TransactionProcessor transactionProcessor, Configuration configuration, Locale currentLocale, DefaultTransaction transaction) {
        PaymentWorkflow paymentWorkflow = null;
        boolean supportsSecondaryMagStripeWorkflow = configuration.getProcessingOptionsContainer().isSecondaryMagneticStripeEnabled();
        boolean isUsEmvRefundWorkflowSupported = configuration.getProcessingOptionsContainer().getProcessingOptions().contains(ProcessingOption.US_EMV_REFUND_WORKFLOW);

        switch (transaction.getPaymentDetails().getSource()) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                if (supportsSecondaryMagStripeWorkflow) {
                    paymentWorkflow = new SecondaryMagneticStripeRefundWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                } else {
                    paymentWorkflow = new MagneticStripeRefundWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                }
                break;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                if (isUsEmvRefundWorkflowSupported) {
                    paymentWorkflow = new NfcUsEmvRefundWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                } else {
                    paymentWorkflow = new NfcRefundWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                }
                break;
            case ICC:
                if (isUsEmvRefundWorkflowSupported) {
                    paymentWorkflow = new UsEmvRefundWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                } else {
                    paymentWorkflow = new IccRefundWorkflow(transactionProcessor, configuration, currentLocale, transaction);
                }
                break;
            default:
                break;
        }

        return paymentWorkflow;
    }

    private static PaymentWorkflow getPaymentWorkflowForGiftCardTransaction(TransactionProcessor transactionProcessor, Configuration configuration, Locale currentLocale, DefaultTransaction transaction) {
        // All gift-card types share this one workflow class; neither the card source nor the
        // processing options are consulted.
        return new GiftCardTransactionWorkflow(transactionProcessor, configuration, currentLocale, transaction);
    }
}
