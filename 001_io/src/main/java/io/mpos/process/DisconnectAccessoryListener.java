/*
 * Ends a card process after the accessory disconnect that DefaultCardProcess.disconnect starts.
 * Success and failure are treated alike. A disconnect error is only logged and is not recorded in
 * the card process state, and the process is finished in both cases.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.shared.helper.Log;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcessDetails;

final class DisconnectAccessoryListener implements AccessoryDisconnectListener2 {

    private DefaultCardProcess cardProcess;

    DisconnectAccessoryListener(final DefaultCardProcess cardProcess) {
        this.cardProcess = cardProcess;
    }

    @Override
    public final void onCompleted(AccessoryProcess sender, final Accessory accessoryObject,
                                  final AccessoryProcessDetails detailsObject) {
        AccessoryProcessDetails accessoryProcessDetails = detailsObject;
        if (accessoryProcessDetails.getError() != null) {
            Log.i("CardProcess", "accessory disconnect failure: " + accessoryProcessDetails.getError());
        } else {
            Log.i("CardProcess", "accessory disconnect success");
        }

        // Called in both cases so the process reaches finish even when the disconnect fails.
        cardProcess.finish();
    }

    @Override
    public final void onStatusChanged(AccessoryProcess sender, final Accessory accessoryObject,
                                      final AccessoryProcessDetails detailsObject) {
        // not supported
    }

}
