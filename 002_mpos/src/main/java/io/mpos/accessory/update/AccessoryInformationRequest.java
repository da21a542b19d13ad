/*
 * Asks a payment accessory for its system information and reports the outcome to the given
 * listener, passing this request as the operation. On success the listener receives the accessory
 * from the callback; the details and type read from the device are not used here. The listener is
 * called without a null check.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.workflow.AccessoryWorkflow;

public class AccessoryInformationRequest extends AccessoryWorkflow {

    /**
     * The accessory asked for information; it is set once by the constructor.
     */
    PaymentAccessory paymentAccessory;

    public AccessoryInformationRequest(DefaultProvider provider, PaymentAccessory paymentAccessory) {
        super(provider);
        this.paymentAccessory = paymentAccessory;
    }

    public void requestInformation(final GenericOperationSuccessFailureListener<AccessoryWorkflow, Accessory> listener) {
        paymentAccessory.getSystemModule().getInformation(new SystemGetInformationListener() {
            @Override
            public void success(Accessory paymentAccessory, AccessoryDetails accessoryDetails, AccessoryType accessoryType) {
                // The callback's paymentAccessory parameter shadows the field, so the listener
                // gets the accessory reported by the system module.
                listener.onOperationSuccess(AccessoryInformationRequest.this, paymentAccessory);
            }

            @Override
            public void failure(Accessory paymentAccessory, MposError error) {
                listener.onOperationFailure(AccessoryInformationRequest.this, error);
            }
        });
    }
}
