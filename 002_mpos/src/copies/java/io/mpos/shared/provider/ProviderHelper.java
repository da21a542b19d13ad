/*
 * Static factories that choose the implementations a provider works with. Payment workflows are
 * picked by transaction type and then by the payment details' source. For charges, the provider's
 * processing options decide between quick-chip and full EMV, and between the two magstripe
 * workflows. Transaction, query, accessory and account processors are mock versions in MOCK mode
 * and server-backed versions in any other mode. The class also supplies a per-connection-type wait
 * value for after a failed accessory connect.
 */
package io.mpos.shared.provider;

import io.mpos.internal.configuration.options.ProcessingOption;
import io.mpos.internal.mock.processors.MockAccessoryProcessor;
import io.mpos.internal.mock.processors.MockAccountProcessor;
import io.mpos.internal.mock.processors.MockTransactionProcessor;
import io.mpos.internal.mock.processors.MockTransactionQueryProcessor;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.FilterOperations;
import io.mpos.operations.ProviderUrls;
import io.mpos.operations.ServerOperations;
import io.mpos.operations.TransactionOperations;
import io.mpos.accessory.processor.AccessoryProcessor;
import io.mpos.accessory.processor.AccountsProcessor;
import io.mpos.internal.processors.server.ServerTransactionProcessor;
import io.mpos.internal.processors.server.ServerTransactionQueryProcessor;
import io.mpos.internal.workflows.PaymentWorkflow;
import io.mpos.workflow.nfc.MagstripeRefundWorkflow;
import io.mpos.workflow.nfc.NfcChargeWorkflow;
import io.mpos.workflow.nfc.NfcRefundWorkflow;
import io.mpos.workflow.nfc.QuickChipIccWorkflow;
import io.mpos.workflow.nfc.MagstripeChargeWorkflowWithOptions;
import io.mpos.workflow.nfc.MagstripeChargeWorkflow;
import io.mpos.workflow.nfc.PaymentEmvChargeWorkflow;
import io.mpos.workflow.nfc.EmvRefundWorkflow;
import io.mpos.workflows.transaction.DefaultTransactionWorkflow;
import io.mpos.workflows.transaction.TransactionWorkflow;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.transactions.DefaultTransaction;

public class ProviderHelper {

    private static final String LOG_TAG = ProviderHelper.class.getSimpleName();

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ProviderHelper() {
        // nothing to do here. static type
    }

    public static PaymentWorkflow getPaymentWorkflowForTransaction(DefaultProvider provider,
            DefaultTransaction transaction) {
        PaymentWorkflow paymentWorkflow = null;

        // Pre-authorizations use the same workflows as charges; any other transaction type returns
        // null, so callers must handle a null workflow.
        switch (transaction.getType()) {
            case CHARGE:
                paymentWorkflow = getPaymentWorkflowForChargeTransaction(provider, transaction);
                break;
            case PREAUTHORIZE:
                paymentWorkflow = getPaymentWorkflowForChargeTransaction(provider, transaction);
                break;
            case REFUND:
                paymentWorkflow = getPaymentWorkflowForRefundTransaction(provider, transaction);
                break;
            default:
                break;
        }

        return paymentWorkflow;
    }

    public static TransactionWorkflow createTransactionWorkflow(DefaultProvider provider) {
        // Creates a new DefaultTransactionWorkflow around the provider on every call.
        return new DefaultTransactionWorkflow(provider);
    }

    public static TransactionOperations createTransactionProcessor(DeviceInformation deviceInformation, ProviderUrls urls,
            Provider provider, ProviderOptions options) {
        TransactionOperations processor;
        // Only MOCK selects the mock processor; every other mode gets the server processor built
        // from the device information, URLs, provider and options.
        switch (options.getProviderMode()) {
            case MOCK:
                processor = new MockTransactionProcessor(provider);
                break;
            default:
                processor = new ServerTransactionProcessor(deviceInformation, urls, provider, options);
                break;
        }
        return processor;
    }

    public static FilterOperations createTransactionQueryProcessor(DeviceInformation deviceInformation, ProviderUrls urls,
                                                                   Provider provider, ProviderOptions options) {
        FilterOperations processor;
        switch (options.getProviderMode()) {
            case MOCK:
                processor = new MockTransactionQueryProcessor(provider);
                break;
            default:
                processor = new ServerTransactionQueryProcessor(deviceInformation, urls, provider, options);
                break;
        }
        return processor;
    }

    public static AccessoryOperations createAccessoryProcessor(DeviceInformation deviceInformation, ProviderUrls urls,
            Provider provider, ProviderOptions options) {
        AccessoryOperations processor = null;
        // Same mode split as the transaction processor: MOCK gets a mock that receives only the
        // provider, and other modes get a full AccessoryProcessor.
        switch (options.getProviderMode()) {
            case MOCK:
                processor = new MockAccessoryProcessor(provider);
                break;
            default:
                processor = new AccessoryProcessor(deviceInformation, urls, provider, options);
                break;
        }
        return processor;
    }

    /**
     * Takes the mode directly rather than ProviderOptions, and the non-mock branch builds its own
     * new ProviderUrls instead of receiving the caller's.
     */
    public static ServerOperations createAccountProcessor(DeviceInformation deviceInformation, AssetsLoader platformAsset, ProviderMode providerMode) {
        ServerOperations accountProcessor;
        switch (providerMode) {
            case MOCK:
                accountProcessor = new MockAccountProcessor(providerMode);
                break;
            default:
                accountProcessor = new AccountsProcessor(deviceInformation, new ProviderUrls(), platformAsset, providerMode);
                break;
        }
        return accountProcessor;
    }

    /**
     * Returns 500 for audio-jack and serial-port connections and 0 for every other type, including
     * UNKNOWN and any unlisted type.
     */
    public static long getTimeoutAfterConnectFailure(AccessoryConnectionType connectionType){
        switch (connectionType){
            case AUDIO_JACK:
                return 500;
            case BONJOUR:
                return 0;
            case EXTERNAL_ACCESSORY:
                return 0;
            case SERIAL_PORT:
                return 500;
            case TCP:
                return 0;
            case UNKNOWN:
                return 0;
            default:
                return 0;
        }
    }

    private static PaymentWorkflow getPaymentWorkflowForChargeTransaction(DefaultProvider provider,
            DefaultTransaction transaction) {
        PaymentWorkflow workflow = null;

        switch (transaction.getPaymentDetails().getSource()) {
            case ICC:
                // Quick-chip runs only when the provider's processing options contain QUICK_CHIP;
                // otherwise the standard EMV charge workflow is used.
                if (provider.getResourceHandler().getProcessingOptionsContainer().getProcessingOptions()
                        .contains(ProcessingOption.QUICK_CHIP)) {
                    workflow = new QuickChipIccWorkflow(provider, transaction);
                } else {
                    workflow = new PaymentEmvChargeWorkflow(provider, transaction);
                }
                break;
            case MAGNETIC_STRIPE:
            // Magstripe fallback shares the swipe path; the options variant is chosen when the
            // processing options container reports magstripe options.
            case MAGNETIC_STRIPE_FALLBACK:
                if (provider.getResourceHandler().getProcessingOptionsContainer().hasMagstripeOptions()) {
                    workflow = new MagstripeChargeWorkflowWithOptions(provider, transaction);
                } else {
                    workflow = new MagstripeChargeWorkflow(provider, transaction);
                }
                break;
            case NFC_ICC:
            // Contactless chip and contactless magstripe both go through the same NFC charge
            // workflow.
            case NFC_MAGSTRIPE:
                workflow = new NfcChargeWorkflow(provider, transaction);
                break;
            // Any other source leaves the workflow null.
            default:
                break;
        }

        return workflow;
    }

    private static PaymentWorkflow getPaymentWorkflowForRefundTransaction(DefaultProvider provider,
            DefaultTransaction transaction) {
        PaymentWorkflow workflow = null;

        // Refunds ignore processing options: the source alone selects the EMV, magstripe
        // (including fallback) or NFC refund workflow, and any other source gives null.
        switch (transaction.getPaymentDetails().getSource()) {
            case ICC:
                workflow = new EmvRefundWorkflow(provider, transaction);
                break;
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                workflow = new MagstripeRefundWorkflow(provider, transaction);
                break;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                workflow = new NfcRefundWorkflow(provider, transaction);
                break;
            default:
                break;
        }

        return workflow;
    }
}
