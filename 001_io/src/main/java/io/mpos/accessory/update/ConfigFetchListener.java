/*
 * Receives the configuration requirements fetched in checkConfiguration and uploads them to the
 * device through the system module, with ConfigUploadListener handling the result; a fetch failure
 * ends the whole update through overallFailure.
 */
package io.mpos.accessory.update;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.WhitelistRequirementsCallback;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

final class ConfigFetchListener implements WhitelistRequirementsCallback {

    private AccessoryUpdateWorkflow workflow;

    ConfigFetchListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void success(final List<WhitelistAccessoryRequirement> configurationFetches) {
        Log.t("AccessoryUpdateWorkflow", "uploading config");
        workflow.accessory.getSystemModule().setConfiguration(configurationFetches, new ConfigUploadListener(workflow));
    }

    @Override
    public void failure(final MposError error) {
        workflow.overallFailure(error);
    }
}
