/*
 * Log module for the mock accessory whose two methods have empty bodies, so a listener passed to
 * getLog or deleteLog is never called and no log is produced.
 */
package io.mpos.mock.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.listener.LogDeleteListener;
import io.mpos.shared.accessories.modules.listener.LogGetListener;

public class MockLogModule extends AbstractLogModule{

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
