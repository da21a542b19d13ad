/*
 * Runs the accessory update check against the stored offline configuration, so the parent workflow
 * is built with only the configuration and the accessory. runUpdateCheck refuses when no offline
 * configuration is set up and otherwise continues with the inherited fetchSystemConfiguration.
 * checkConfigurations looks up the accessory's whitelist entries and reports either one entry with
 * its update requirement, or an error, through the inherited reportResult and reportFailure.
 */
package io.mpos.internal.workflow.sync;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessory.update.AccessoryUpdateCheckWorkflow;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public final class OfflineUpdateCheckWorkflow extends AccessoryUpdateCheckWorkflow {

    public OfflineUpdateCheckWorkflow(final Configuration offlineConfiguration,
                                      final AbstractPaymentAccessory paymentAccessory) {
        super(null,
                null,
                null,
                offlineConfiguration, null, paymentAccessory);
    }

    @Override
    protected final void runUpdateCheck() {
        if (!offlineConfiguration.isConfigured()) {
            reportFailure(new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, "SDK is not configured for offline transactions"));
            return;
        }

        fetchSystemConfiguration();
    }

    @Override
    protected final void checkConfigurations() {
        // A non-null second item is treated as the lookup error; otherwise the first item is read
        // as the collection of matching whitelist entries.
        Pair whitelistResult = offlineConfiguration.getWhitelistAccessoryForAccessory(paymentAccessory);
        if (whitelistResult.getSecond() != null) {
            reportFailure((MposError) whitelistResult.getSecond());
            return;
        }

        List<WhitelistAccessory> whitelistAccessories = new ArrayList<>((Collection<WhitelistAccessory>) whitelistResult.getFirst());
        DefaultAccessoryUpdateRequirement updateRequirement = new DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE, EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));
        // With update checks turned off locally, the first entry is reported with a requirement of
        // no update available and no components.
        if (!DefaultProvider.getProviderLocalConfiguration().isAccessoryUpdatedCheckEnabled()) {
            Log.t("OfflineUpdateCheckWorkflow", "Skipping update check.");
            reportResult(whitelistAccessories.get(0), updateRequirement);
            return;
        }

        for(WhitelistAccessory whitelistAccessory : whitelistAccessories) {
            DefaultAccessoryUpdateRequirement tempUpdateRequirement = new DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE,
                    EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));
            // Each pass starts a fresh requirement and keeps it as the latest, so after the loop
            // updateRequirement belongs to the last entry tried.
            updateRequirement = tempUpdateRequirement;

            evaluateUpdateStatus(tempUpdateRequirement, whitelistAccessory);

            // deviceConfigurationChecked and configurationError are inherited state read after
            // each evaluation; an error stops the search at once.
            if (deviceConfigurationChecked && configurationError != null) {
                reportFailure(configurationError);
                return;
            }

            // The first entry needing no update wins. Example: with entries A and B, where A needs
            // an update and B does not, B is reported; if both need one, B is reported with its
            // own requirement.
            if (tempUpdateRequirement.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE) {
                Log.t("OfflineUpdateCheckWorkflow", new StringBuilder().append("update requirements=").append(updateRequirement).toString());
                reportResult(whitelistAccessory, updateRequirement);
                return;
            }

        }

        reportResult(whitelistAccessories.get(whitelistAccessories.size() - 1), updateRequirement);
    }
}
