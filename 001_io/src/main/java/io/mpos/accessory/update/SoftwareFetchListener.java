/*
 * Takes the software requirements fetched in checkSoftware and uploads them through the system
 * module, with SoftwareUploadListener handling the result; a fetch failure ends the update.
 */
package io.mpos.accessory.update;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.callback.RequirementsCallback;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

final class SoftwareFetchListener implements RequirementsCallback {
    private AccessoryUpdateWorkflow workflow;

    SoftwareFetchListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void success(final List<WhitelistAccessoryRequirement> fetches) {
        Log.t("AccessoryUpdateWorkflow", "uploading software");
        workflow.accessory.getSystemModule().setSoftware(fetches, new SoftwareUploadListener(workflow));
    }

    @Override
    public void failure(final MposError error) {
        workflow.overallFailure(error);
    }
}
