/*
 * Receives the result of loading the stored offline configuration for AccessoryUpdateCheckWorkflow
 * and continues that workflow. On success it copies the loaded configuration into the workflow's
 * offlineConfiguration. Like evaluateOfflineConfiguration, it then finishes the check when no
 * update is required and refreshes the offline configuration otherwise. On failure it triggers a
 * refresh whatever the requirement says.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.Configuration;

final class OfflineConfigurationLoadListener implements ResultCallback<Configuration> {
    private AccessoryUpdateCheckWorkflow workflow;
    private DefaultAccessoryUpdateRequirement requirement;
    private WhitelistAccessory accessory;

    OfflineConfigurationLoadListener(AccessoryUpdateCheckWorkflow workflow,
                                     DefaultAccessoryUpdateRequirement requirement,
                                     WhitelistAccessory accessory) {
        this.workflow = workflow;
        this.requirement = requirement;
        this.accessory = accessory;
    }

    @Override
    public void onFailure(MposError error) {
        Log.t("AccessoryUpdateCheckWorkflow", "offline configuration no present. check resulted in offline configuration update");
        // There is no NO_UPDATE_AVAILABLE shortcut here: a failed load always leads to a fetch
        // before the check finishes.
        this.workflow.updateOfflineConfiguration(requirement, accessory);
    }

    @Override
    public void onSuccess(Configuration configuration) {
        // Copied before the branch so the workflow's configuration is set whether the check
        // finishes or refreshes.
        this.workflow.offlineConfiguration.setWith(configuration);

        if (requirement.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE) {
            Log.t("AccessoryUpdateCheckWorkflow", "offline configuration is up to date");
            workflow.finishUpdateCheck(requirement, accessory);
        }
        else {
            Log.t("AccessoryUpdateCheckWorkflow", "check resulted in offline configuration update");
            workflow.updateOfflineConfiguration(requirement, accessory);
        }
    }
}
