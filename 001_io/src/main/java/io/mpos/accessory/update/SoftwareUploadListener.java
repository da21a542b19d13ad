/*
 * Completes the software step: removes SOFTWARE from the requirement and marks the PIN
 * configuration record valid, the record UpdateDeviceListener fills with software items. Then the
 * chain either stops for a restart or continues with checkSecurity.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

final class SoftwareUploadListener implements SystemSetSoftwareListener {
    private AccessoryUpdateWorkflow workflow;

    SoftwareUploadListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void success(final PaymentAccessory accessory, final List<WhitelistAccessoryRequirement> data, final boolean finished) {
        Log.t("AccessoryUpdateWorkflow", "uploading software done");
        workflow.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.SOFTWARE);
        workflow.componentStates.getPinConfig().setValid(true);

        // A set flag leaves restartRequired for continueAfterConnect, which reruns from
        // startWorkflow; the software step is skipped then because it was removed above.
        if (finished) {
            workflow.restartRequired = true;
            return;
        }

        workflow.checkSecurity();

    }

    @Override
    public void failure(final PaymentAccessory accessory, final List<WhitelistAccessoryRequirement> data, final MposError error) {
        workflow.overallFailure(error);
    }
}
