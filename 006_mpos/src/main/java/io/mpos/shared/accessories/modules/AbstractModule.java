package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;

/**
 * Base of the accessory modules: each module works for one payment accessory, whose SDK side
 * (an {@link AbstractPaymentAccessory}) it holds.
 */
public abstract class AbstractModule {

    protected AbstractPaymentAccessory mAccessory;

    public AbstractModule(PaymentAccessory accessory) {
        this.mAccessory = (AbstractPaymentAccessory) accessory;
    }
}
