/*
 * Ends the update check once the offline configuration fetch started by updateOfflineConfiguration
 * completes. Success and failure both call finishUpdateCheck with the requirement and whitelist
 * entry captured at construction. A failed refresh therefore neither changes the reported
 * requirement nor turns the check into a failure.
 */
package io.mpos.accessory.update;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;

final class OfflineConfigurationUpdateListener implements ResultCallback<Configuration> {
    private AccessoryUpdateCheckWorkflow workflow;
    private DefaultAccessoryUpdateRequirement requirement;
    private WhitelistAccessory whitelistedAccessory;

    OfflineConfigurationUpdateListener(AccessoryUpdateCheckWorkflow workflow,
                               DefaultAccessoryUpdateRequirement requirement,
                               WhitelistAccessory whitelistedAccessory) {
        this.workflow = workflow;
        this.requirement = requirement;
        this.whitelistedAccessory = whitelistedAccessory;
    }

    @Override
    public void onFailure(MposError error) {
        Log.t("AccessoryUpdateCheckWorkflow", "offline configuration update failed");
        // The fetch error is only logged and not passed on, so the listener sees only the outcome
        // of the accessory checks.
        workflow.finishUpdateCheck(requirement, whitelistedAccessory);
    }

    @Override
    public void onSuccess(Configuration configuration) {
        Log.t("AccessoryUpdateCheckWorkflow", "offline configuration updated");
        workflow.finishUpdateCheck(requirement, whitelistedAccessory);

    }
}
