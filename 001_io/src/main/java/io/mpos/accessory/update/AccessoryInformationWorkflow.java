/*
 * Asks a payment accessory's system module for its information and passes the outcome to a generic
 * success/failure listener, naming this workflow as the source.
 */
package io.mpos.accessory.update;

import io.mpos.accessory.workflow.AccessoryWorkflowBase;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;

public final class AccessoryInformationWorkflow extends AccessoryWorkflowBase {
    private final PaymentAccessory paymentAccessory;

    public AccessoryInformationWorkflow(PaymentAccessory paymentAccessory) {
        this.paymentAccessory = paymentAccessory;
    }

    /**
     * Asynchronous: the method returns at once, and the listener is called later from the system
     * module's callback. On success only the connected accessory is passed on; the
     * AccessoryDetails and AccessoryType from the module are dropped. On failure the module's
     * error is passed on unchanged.
     */
    public final void fetchInformation(final GenericOperationSuccessFailureListener<AccessoryWorkflowBase, Accessory> listener) {
        paymentAccessory.getSystemModule().getInformation(new SystemGetInformationListener() {
            @Override
            public void success(Accessory connectedAccessory, AccessoryDetails accessoryDetails, AccessoryType accessoryType) {
                listener.onOperationSuccess(AccessoryInformationWorkflow.this, connectedAccessory);
            }

            @Override
            public void failure(Accessory failedAccessory, MposError error) {
                listener.onOperationFailure(AccessoryInformationWorkflow.this, error);
            }
        });
    }
}
