/*
 * Completes each disconnect synchronously, before disconnectDevice returns.
 */
package io.sydatra.payserver.server.service.sdk;

import io.mpos.transactionprovider.AccessoryDisconnectListener;

/**
 * Test double: every disconnect succeeds at once.
 */
public class MockSdkAccessoryModuleProvider implements SdkAccessoryModuleProvider {
    @Override
    public void disconnectDevice(AccessoryDisconnectListener listener) {
        // The listener gets null as its completion argument.
        listener.onCompleted(null);
    }
}
