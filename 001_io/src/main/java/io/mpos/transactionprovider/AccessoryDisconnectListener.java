package io.mpos.transactionprovider;

import io.mpos.errors.MposError;

/**
 * Hears the end of a disconnect from the accessory; the error is null when it succeeded.
 */
@Deprecated
public interface AccessoryDisconnectListener {

    void onCompleted(MposError error);
}
