/*
 * Used for key generation: passes the data the device produced while initializing encryption to
 * paymentOperations, whose returned keys go to KeysFetchListener for activation; an initialization
 * failure ends the update.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;

import java.util.Map;

final class EncryptionInitListener implements EncryptionInitializeListener {
    private AccessoryUpdateWorkflow workflow;

    EncryptionInitListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void success(final Accessory accessory, final Map<String, Object> data) {
        workflow.paymentOperations.startPaymentWithKeys(data, workflow.accessory, new KeysFetchListener(workflow));
    }

    @Override
    public void failure(final Accessory accessory, final MposError error) {
        workflow.overallFailure(error);
    }
}
