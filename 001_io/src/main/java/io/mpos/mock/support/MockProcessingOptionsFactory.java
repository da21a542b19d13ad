/*
 * Turns a mock configuration into a ProcessingOptionsContainer. Gateway features and workflow
 * behaviors are each mapped onto the container's own enums, and values with no counterpart are
 * dropped. Then every payment details source gets an option marked ALLOWED or BLOCKED, depending
 * on whether it is in the configured allowed set. Last, if the US magstripe behavior was added and
 * the accessory source is magstripe, the no-CVM limit becomes the amount on the configured
 * scheme's two magstripe options. That last step reads the container, so it must run after the
 * behavior loop.
 */
package io.mpos.mock.support;

import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.math.BigDecimal;
import java.util.EnumSet;

public final class MockProcessingOptionsFactory {

    public ProcessingOptionsContainer createProcessingOptions(MockConfiguration configuration) {

        EnumSet<MockConfiguration.GatewayFeature> gatewayFeatures = configuration.getSupportedGatewayFeatures();
        EnumSet<PaymentDetailsSource> gatewayAllowedSources = configuration.getGatewayProcessingOptionsAllowedSources();
        EnumSet<MockConfiguration.ProcessingWorkflowBehavior> processingWorkflowBehaviors = configuration.getProcessingWorkflowBehaviors();
        BigDecimal noCvmLimit = configuration.getNoCvmLimit();
        PaymentDetailsScheme scheme = configuration.getPaymentDetailsScheme();
        MockConfiguration.PaymentAccessorySource sourceType = configuration.getPaymentAccessorySource();
        ProcessingOptionsContainer processingOptionsContainer = new ProcessingOptionsContainer();

        for (MockConfiguration.GatewayFeature feature : gatewayFeatures) {
            ProcessingOption.Feature mPosFeature;

            switch (feature) {
                case READ_LOYALTY_CARD:
                    mPosFeature = ProcessingOption.Feature.READ_LOYALTY_CARD;
                    break;
                case OFFLINE_TRANSACTIONS:
                    mPosFeature = ProcessingOption.Feature.OFFLINE_TRANSACTION_PROCESSING;
                    break;
                // Features without a mapping end up null and are skipped by the check below, so
                // they add nothing to the container.
                default:
                    mPosFeature = null;
                    break;
            }
            if (mPosFeature != null) {
                processingOptionsContainer.addFeature(mPosFeature);
            }
        }

        for (MockConfiguration.ProcessingWorkflowBehavior processingWorkflowBehavior : processingWorkflowBehaviors) {
            ProcessingOption.AccessoryBehavior mPosProcessingWorkflowBehavior;

            switch (processingWorkflowBehavior) {
                case QUICK_CHIP:
                    mPosProcessingWorkflowBehavior = ProcessingOption.AccessoryBehavior.QUICK_CHIP;
                    break;
                case US_MAGSTRIPE:
                    mPosProcessingWorkflowBehavior = ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT;
                    break;
                // As with features, behaviors without a mapping are not added.
                default:
                    mPosProcessingWorkflowBehavior = null;
                    break;
            }
            if (mPosProcessingWorkflowBehavior != null) {
                processingOptionsContainer.addAccessoryBehavior(mPosProcessingWorkflowBehavior);
            }
        }

        // Looping over every source value, rather than only the allowed set, gives each source an
        // explicit option. For example, with only MAGNETIC_STRIPE allowed, that source is ALLOWED
        // while MAGNETIC_STRIPE_FALLBACK and every other source are BLOCKED.
        for(PaymentDetailsSource s : PaymentDetailsSource.values()) {
            ProcessingOption o = new ProcessingOption();

            if(gatewayAllowedSources.contains(s)) {
                o.setState(ProcessingOption.AccessState.ALLOWED);
            } else {
                o.setState(ProcessingOption.AccessState.BLOCKED);
            }
            processingOptionsContainer.putSourceOption(s, o);
        }

        // The behavior is checked in the container as filled by the loop above, not in the raw
        // configuration. setAmount is called on whatever getOption returns for the configured
        // scheme and each magstripe source.
        if (processingOptionsContainer.getAccessoryBehaviors().contains(ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT) && sourceType == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
            processingOptionsContainer.getOption(scheme, PaymentDetailsSource.MAGNETIC_STRIPE).setAmount(noCvmLimit);
            processingOptionsContainer.getOption(scheme, PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK).setAmount(noCvmLimit);
        }
        return processingOptionsContainer;
    }
}
