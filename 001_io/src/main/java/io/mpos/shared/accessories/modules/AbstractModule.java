package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;

/**
 * Base of the modules of a payment accessory (card processing, display, interaction, system, ...).
 */
public abstract class AbstractModule {

    /**
     * The accessory the module belongs to.
     */
    public PaymentAccessory mAccessory;

    public AbstractModule(PaymentAccessory accessory) {
        mAccessory = accessory;
    }
}
