/*
 * Takes the firmware list fetched in checkFirmware and uploads it through the system module, with
 * FirmwareUploadListener handling the result; a fetch failure ends the update.
 */
package io.mpos.accessory.update;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;

import java.util.List;

final class FirmwareFetchListener implements GenericOperationSuccessFailureListener {
    private AccessoryUpdateWorkflow workflow;

    FirmwareFetchListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onOperationSuccess(final Object o, final Object firmwareFetches) {
        // The generic listener delivers an Object, so this is an unchecked cast; a value that is
        // not a List throws ClassCastException here.
        final List firmware = (List) firmwareFetches;
        Log.t("AccessoryUpdateWorkflow", "uploading firmware");
        workflow.accessory.getSystemModule().setFirmware(firmware, new FirmwareUploadListener(workflow));
    }

    @Override
    public void onOperationFailure(final Object o, final MposError error) {
        workflow.overallFailure(error);

    }
}
