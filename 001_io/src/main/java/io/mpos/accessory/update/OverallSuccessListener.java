/*
 * Last step of the chain: once the whitelist has reloaded, marks the workflow finished so later
 * CONNECTED events cause no restart. It records that no update is available and ends through
 * overallSuccess, while a failed reload fails the whole update.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;

final class OverallSuccessListener implements GenericOperationSuccessFailureListener {
    private AccessoryUpdateWorkflow workflow;

    OverallSuccessListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onOperationSuccess(final Object o, final Object o2) {
        Log.d("AccessoryUpdateWorkflow", "all successful");
        workflow.finished = true;
        workflow.accessory.getUpdateRequirement().setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE);
        this.workflow.overallSuccess();
    }

    @Override
    public void onOperationFailure(final Object o, final MposError error) {
        workflow.overallFailure(error);

    }
}
