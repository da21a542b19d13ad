/*
 * Turns a MockConfiguration into the ProcessingOptionsContainer that mocked processing reads.
 * Configured gateway features and workflow behaviors are mapped one by one onto ProcessingOptions
 * values, and any that have no mapping are dropped. Every payment source is then marked ALLOWED or
 * BLOCKED. The final steps read the behaviors already stored in the container, so they must run
 * after the behavior loop. They set the magstripe no-CVM limits and attach fixed AID constraints.
 */
package io.mpos.mock.support;

import io.mpos.emv.priority.AidConstraints;
import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.provider.ProcessingOptions;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class ProcessingOptionsFactory {

    public ProcessingOptionsContainer createProcessingOptions(MockConfiguration config) {

        EnumSet<MockConfiguration.GatewayFeature> gatewayFeatures = config.getSupportedGatewayFeatures();
        EnumSet<PaymentDetailsSource> allowedSources = config.getGatewayProcessingOptionsAllowedSources();
        EnumSet<MockConfiguration.ProcessingWorkflowBehavior> processingWorkflowBehaviors = config
                .getProcessingWorkflowBehaviors();
        BigDecimal usMagstripeNoCvmLimit = config.getNoCvmLimit();
        PaymentDetailsScheme paymentDetailsScheme = config.getPaymentDetailsScheme();
        MockConfiguration.PaymentAccessorySource paymentAccessorySource = config.getPaymentAccessorySource();

        ProcessingOptionsContainer result = new ProcessingOptionsContainer();

        for (MockConfiguration.GatewayFeature current : gatewayFeatures) {
            ProcessingOptions.Feature convertedValue = convertGatewayFeature(current);
            if (convertedValue != null) {
                result.addFeature(convertedValue);
            }
        }

        for (MockConfiguration.ProcessingWorkflowBehavior current : processingWorkflowBehaviors) {
            ProcessingOptions.Behavior convertedValue = convertWorkflowBehavior(current);
            if (convertedValue != null) {
                result.addBehavior(convertedValue);
            }
        }

        // Marks every payment source, not just the configured ones, so sources absent from
        // allowedSources end up BLOCKED rather than unset.
        applyAllowedSources(result, allowedSources);

        // The US_MAGSTRIPE workflow behavior maps to this value, but the limit is only written
        // when the accessory source is also MAGSTRIPE. Example: with a limit of 25 and the
        // configured scheme, both the MAGNETIC_STRIPE and the MAGNETIC_STRIPE_FALLBACK options
        // receive 25; with any other accessory source, neither is touched.
        if (result.getBehaviors()
                .contains(ProcessingOptions.Behavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT)) {
            if (paymentAccessorySource == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
                ProcessingOptions magstripeOptions = result.getOptions(paymentDetailsScheme,
                        PaymentDetailsSource.MAGNETIC_STRIPE);
                magstripeOptions.setNoCvmLimit(usMagstripeNoCvmLimit);

                ProcessingOptions magstripeFallbackOptions = result.getOptions(
                        paymentDetailsScheme,
                        PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
                magstripeFallbackOptions.setNoCvmLimit(usMagstripeNoCvmLimit);
            }

        }

        // Attaches fixed AID lists as extras: two allowed entries with value 5 and two preferred
        // entries with values 1 and 2. The AidConstraints constructor takes the preferred list
        // first.
        if (result.getBehaviors().contains(ProcessingOptions.Behavior.PREFERRED_AID_SELECTION)) {
            List<AidConstraints.Entry> allowedAids = Arrays.asList(
                    new AidConstraints.Entry("A0000000031010", 5),
                    new AidConstraints.Entry("A0000000041010", 5));

            List<AidConstraints.Entry> preferredAids = Arrays.asList(
                    new AidConstraints.Entry("A0000000032010", 1),
                    new AidConstraints.Entry("A0000000043060", 2));

            result.setExtras(new AidConstraints(preferredAids, allowedAids));
        }

        return result;
    }

    /**
     * Maps exactly six workflow behaviors; every other value returns null, which
     * createProcessingOptions skips instead of adding.
     */
    private ProcessingOptions.Behavior convertWorkflowBehavior(
            MockConfiguration.ProcessingWorkflowBehavior source) {
        switch (source) {
            case QUICK_CHIP:
                return ProcessingOptions.Behavior.QUICK_CHIP;
            case US_MAGSTRIPE:
                return ProcessingOptions.Behavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT;
            case US_EMV_REFUND:
                return ProcessingOptions.Behavior.US_EMV_REFUND_WORKFLOW;
            case PREFERRED_AID_SELECTION:
                return ProcessingOptions.Behavior.PREFERRED_AID_SELECTION;
            case VOID_ON_MAGSTRIPE_FALLBACK:
                return ProcessingOptions.Behavior.VOID_ON_MAGSTRIPE_FALLBACK;
            case VOID_ON_TRY_ANOTHER_CARD:
                return ProcessingOptions.Behavior.VOID_ON_TRY_ANOTHER_CARD;
            default:
                return null;

        }
    }

    /**
     * Only two features have a counterpart here; OFFLINE_TRANSACTIONS is renamed to
     * OFFLINE_TRANSACTION_PROCESSING, and any other feature returns null and is dropped by the
     * caller.
     */
    private ProcessingOptions.Feature convertGatewayFeature(
            MockConfiguration.GatewayFeature source) {
        switch (source) {
            case READ_LOYALTY_CARD:
                return ProcessingOptions.Feature.READ_LOYALTY_CARD;
            case OFFLINE_TRANSACTIONS:
                return ProcessingOptions.Feature.OFFLINE_TRANSACTION_PROCESSING;
            default:
                return null;
        }
    }

    /**
     * Each source gets a fresh ProcessingOptions whose only setting is its status, which replaces
     * whatever was stored for that source. Example: allowedSources = {MAGNETIC_STRIPE} makes that
     * source ALLOWED and every other source BLOCKED, and an empty set blocks them all.
     */
    private void applyAllowedSources(ProcessingOptionsContainer processingOptionsContainer, EnumSet<PaymentDetailsSource> allowedSources) {
        for (PaymentDetailsSource source : PaymentDetailsSource.values()) {
            ProcessingOptions currentOptions = new ProcessingOptions();
            ProcessingOptions.Status state = allowedSources.contains(source) ? ProcessingOptions.Status.ALLOWED : ProcessingOptions.Status.BLOCKED;
            currentOptions.setStatus(state);
            processingOptionsContainer.setSourceOptions(source, currentOptions);
        }
    }
}
