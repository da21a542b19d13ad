/*
 * Creates the accessory workflows from a DefaultProvider and an accessory, handing each one the
 * dependencies it needs.
 */
package io.mpos.workflow;

import io.mpos.accessory.update.AccessoryInformationRequest;
import io.mpos.accessory.update.AccessoryUpdateCheckWorkflow;
import io.mpos.accessory.update.AccessoryUpdateWorkflow;
import io.mpos.accessory.update.AuthenticationWorkflow;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.DefaultProvider;

public class WorkflowFactory {

    public AuthenticationWorkflow createAuthenticationWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        return new AuthenticationWorkflow(provider, accessory);
    }

    public AccessoryUpdateWorkflow createAccessoryUpdateWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        // The update workflow gets the provider's parts separately rather than the provider
        // itself, plus a new update check workflow for the same accessory.
        return new AccessoryUpdateWorkflow(provider.getAccessoryProcessor(), provider.getOnlineConfiguration(), provider.getWhitelistCache(), provider.getProviderOptions(), accessory, createAccessoryUpdateCheckWorkflow(provider, accessory));
    }

    public AccessoryUpdateCheckWorkflow createAccessoryUpdateCheckWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        // Check workflows come from the static factory in io.mpos.accessory.workflow, which takes
        // individual provider components and the locale instead of the provider.
        return io.mpos.accessory.workflow.WorkflowFactory.createUpdateCheckWorkflow(provider.getAccessoryProcessor(), provider.getTransactionProcessor(), provider.getConfigurationStorage(), provider.getOnlineConfiguration(), provider.getOfflineConfiguration(), provider.getLocale(), accessory);
    }

    public AccessoryInformationRequest createAccessoryInformationRequest(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        return new AccessoryInformationRequest(provider, accessory);
    }
}
