/*
 * Receives progress updates and the final outcome of disconnecting one accessory, with the process
 * details.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;

public interface AccessoryDisconnectListener2 {

    void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails info);

    void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails info);

}
