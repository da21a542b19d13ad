package io.mpos.shared.transactionprovider;

import io.mpos.transactionprovider.AccessoryProcess;

/**
 * An accessory process that the accessory module creates first and then starts.
 */
public interface StartableAccessoryProcess extends AccessoryProcess {

    void start();
}
