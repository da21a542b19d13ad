package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;

/**
 * Base of the display modules that show plain notification text on the accessory.
 */
public abstract class GenericNotificationDisplayModule extends AbstractDisplayModule {

    public GenericNotificationDisplayModule(PaymentAccessory accessory) {
        super(accessory);
    }
}
