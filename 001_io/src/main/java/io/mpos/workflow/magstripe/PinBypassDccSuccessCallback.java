/*
 * Continues with payment execution once the DCC step started after a PIN bypass succeeds, reaching
 * the workflow through the PinCallbacks field.
 */
package io.mpos.workflow.magstripe;

import io.mpos.workflow.callbacks.SuccessCallback;

final class PinBypassDccSuccessCallback implements SuccessCallback {

    private PinCallbacks pinCallbacks;

    PinBypassDccSuccessCallback(PinCallbacks pinCallbacks){
        this.pinCallbacks = pinCallbacks;
    }

    @Override
    public void success() {
        this.pinCallbacks.workflow.executePayment();
    }
}
