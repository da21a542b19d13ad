/*
 * Receives progress updates and the final outcome of connecting an accessory, with the process
 * details.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;

public interface AccessoryConnectListener {

    void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails info);

    void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails info);

}
