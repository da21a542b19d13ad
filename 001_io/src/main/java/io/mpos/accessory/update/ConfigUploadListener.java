/*
 * Handles the end of a configuration upload: it marks the generic configuration record valid and
 * removes CONFIGURATION from the requirement, then either waits for a reconnect or reads the
 * configuration back through downloadConfiguration.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

final class ConfigUploadListener implements SystemSetConfigurationListener {

    private AccessoryUpdateWorkflow workflow;

    ConfigUploadListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void success(final Accessory accessory, final List<WhitelistAccessoryRequirement> configuration, final boolean finished) {
        Log.t("AccessoryUpdateWorkflow", "uploading config done");
        // Removed before the flag is checked, so a rerun after reconnect skips this upload in
        // checkConfiguration and goes straight to downloadConfiguration.
        workflow.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
        workflow.componentStates.getGenericConfig().setValid(true);

        if (finished) {
            workflow.restartRequired = true;
            return;
        }
        workflow.downloadConfiguration();
    }

    @Override
    public void failure(final Accessory accessory, final MposError error) {
        workflow.overallFailure(error);
    }
}
