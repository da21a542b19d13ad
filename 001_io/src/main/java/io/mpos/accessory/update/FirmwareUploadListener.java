/*
 * Completes the firmware step: removes FIRMWARE from the requirement and marks the SRED
 * configuration record valid, the record that UpdateDeviceListener later fills with firmware
 * items. Then the chain either stops for a restart or continues with checkSoftware.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

final class FirmwareUploadListener implements SystemSetSoftwareListener {
    private AccessoryUpdateWorkflow workflow;

    FirmwareUploadListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void success(final PaymentAccessory accessory, final List<WhitelistAccessoryRequirement> transmitted, final boolean finished) {
        Log.t("AccessoryUpdateWorkflow", "uploading firmware done");
        workflow.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.FIRMWARE);
        workflow.componentStates.getSredConfig().setValid(true);

        // With the flag set the chain stops here; the workflow's CONNECTED handler reruns it from
        // startWorkflow, and checkFirmware then skips firmware because it was removed above.
        if (finished) {
            workflow.restartRequired = true;
            return;
        }
        workflow.checkSoftware();

    }

    @Override
    public void failure(final PaymentAccessory accessory, final List<WhitelistAccessoryRequirement> transmitted, final MposError error) {
        Log.t("AccessoryUpdateWorkflow", "uploading firmware failed");
        workflow.overallFailure(error);
    }
}
