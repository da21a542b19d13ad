/*
 * Stands in for an accessory's log storage with operations that do nothing.
 */
package io.mpos.mock.accessory.cardprocessing;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.listener.LogDeleteListener;
import io.mpos.shared.accessories.modules.listener.LogGetListener;

public final class MockLogModule extends AbstractLogModule {
    public MockLogModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void getLog(LogGetListener listener) {

    }

    @Override
    public void deleteLog(LogDeleteListener listener) {

    }
}
