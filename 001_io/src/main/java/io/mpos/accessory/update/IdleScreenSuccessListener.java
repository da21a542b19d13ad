/*
 * Final callback of a successful update. Both outcomes of showing the idle screen report success
 * to the update listener, because the update itself completed before overallSuccess was called; a
 * null listener is skipped.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;

final class IdleScreenSuccessListener implements DisplayIdleScreenListener {

    private AccessoryUpdateWorkflow workflow;

    IdleScreenSuccessListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void success(final Accessory accessory) {
        if (workflow.updateListener != null) {
            workflow.updateListener.onAccessoryUpdateSuccess(workflow.accessory);
        }
    }

    @Override
    public void failure(final Accessory accessory, final MposError error) {
        if (workflow.updateListener != null) {
            workflow.updateListener.onAccessoryUpdateSuccess(workflow.accessory);
        }
    }
}
