/*
 * Abstract accessory module with two log operations, reading and deleting, each reporting through
 * its own listener type. The accessory is stored by AbstractModule through the super constructor.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.LogDeleteListener;
import io.mpos.shared.accessories.modules.listener.LogGetListener;

/**
 * The log of an accessory.
 */
public abstract class AbstractLogModule extends AbstractModule {

    public AbstractLogModule(PaymentAccessory accessory) {
        super(accessory);
    }

    public abstract void getLog(LogGetListener listener);

    public abstract void deleteLog(LogDeleteListener listener);
}
