/*
 * Starts payment execution once the DCC step that follows a successfully entered PIN completes,
 * reaching the workflow through PinCallbacks.
 */
package io.mpos.workflow.magstripe;

import io.mpos.workflow.callbacks.SuccessCallback;

final class PinDccSuccessCallback implements SuccessCallback {

    private PinCallbacks pinCallbacks;

    PinDccSuccessCallback(PinCallbacks pinCallbacks){
        this.pinCallbacks = pinCallbacks;
    }

    @Override
    public void success() {
        this.pinCallbacks.workflow.executePayment();
    }
}
