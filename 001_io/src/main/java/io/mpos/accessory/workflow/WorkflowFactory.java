/*
 * Builds accessory update-check workflows in an online or an offline variant. The online variant
 * first creates an OfflineConfigurationFetchWorkflow from the temporary configuration, storage,
 * locale and both operation sessions. It then hands that workflow, with the current and temporary
 * configurations, to the update check. The offline variant needs only the configuration and the
 * accessory.
 */
package io.mpos.accessory.workflow;

import io.mpos.internal.processing.PaymentOperations;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.offline.storage.ConfigurationStorage;
import io.mpos.internal.workflow.sync.OfflineConfigurationFetchWorkflow;
import io.mpos.internal.workflow.sync.OfflineUpdateCheckWorkflow;
import io.mpos.accessory.update.AccessoryUpdateCheckWorkflow;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.Locale;

public final class WorkflowFactory {

    public static AccessoryUpdateCheckWorkflow createUpdateCheckWorkflow(
        final PaymentOperations paymentOperations,
        final TransactionOperations transactionOperations,
        final ConfigurationStorage configStorage,
        final Configuration configuration,
        final Configuration tempConfiguration,
        final Locale logSettings,
        final AbstractPaymentAccessory toUpdate
    ) {
        // The fetch workflow receives only tempConfiguration, not configuration; the update check
        // receives both, plus this fetch workflow.
        final OfflineConfigurationFetchWorkflow configurationFetchWorkflow = new OfflineConfigurationFetchWorkflow(
                tempConfiguration,
                configStorage,
                logSettings,
                transactionOperations,
                paymentOperations
        );

        return new AccessoryUpdateCheckWorkflow(
                paymentOperations,
                configStorage,
                configuration,
                tempConfiguration,
                configurationFetchWorkflow,
                toUpdate
        );
    }

    /**
     * Returns an OfflineUpdateCheckWorkflow typed as its AccessoryUpdateCheckWorkflow base, so
     * callers handle both variants alike; no sessions or storage are passed.
     */
    public static AccessoryUpdateCheckWorkflow createOfflineUpdateCheckWorkflow(final Configuration configuration, final AbstractPaymentAccessory toUpdate) {
        return new OfflineUpdateCheckWorkflow(configuration, toUpdate);
    }
}
