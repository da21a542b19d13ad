/*
 * Handles the result of the accessory connection that DefaultCardProcess.start begins, and picks
 * the next step of the card process. An aborted connect ends the process without disconnecting,
 * and a failed connect records the error and finishes. A successful connect stores the accessory
 * and its card component in the shared process fields. From there it either starts the accessory
 * update, whose result goes to UpdateAccessoryListener, or leads to disconnect when an abort was
 * requested meanwhile or the accessory has no card component.
 */
package io.mpos.process;

import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;

// used by DefaultCardProcess
final class ConnectAccessoryListener implements AccessoryConnectListener {

    private DefaultCardProcess cardProcess;

    ConnectAccessoryListener(final DefaultCardProcess cardProcess) {
        this.cardProcess = cardProcess;
    }

    @Override
    public final void onCompleted(AccessoryProcess sender, final Accessory accessoryObject,
                                  final AccessoryProcessDetails detailsObject) {
        Accessory accessory = accessoryObject;
        AccessoryProcessDetails details = detailsObject;

        if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
            Log.i("CardProcess", "accessory cancel connect success");
            // Nothing is connected after a cancelled connect, so the process is finished directly
            // instead of disconnecting.
            cardProcess.abort(false); // without disconnecting
        } else if (details.getState() == AccessoryProcessDetailsState.FAILED) {
            Log.i("CardProcess", "accessory connect failure");

            MposError error = details.getError();
            // Falls back to a generic accessory error so the failed state always carries an error.
            if (error == null) {
                error = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Accessory connect failed");
            }
            cardProcess.stateTracker.fail(error); // no disconnect in this case
            cardProcess.finish();
        } else {
            Log.i("CardProcess", "accessory connect success");
            
            cardProcess.accessory = accessory;
            cardProcess.cardComponent = (CardComponent) cardProcess.accessory
                    .getAccessoryComponent(AccessoryComponentType.CARD);

            if (cardProcess.cardComponent != null) {
                // requestAbort only sets the flag unless the connect step could be cancelled, so
                // the flag is honoured here; since the accessory is now connected, abort(true)
                // disconnects it.
                if (cardProcess.aborted) {
                    cardProcess.abort(true); // we need to disconnect in this case
                } else {
                    // Kept in updateProcess so that requestAbort can cancel the update while it is
                    // checking for updates.
                    cardProcess.updateProcess = cardProcess.accessoryModule.updateAccessory(cardProcess.accessory,
                                                                                            new UpdateAccessoryListener(
                                                                                                    cardProcess));
                }
            } else {
                DefaultMposError error = new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND,
                                                              "Accessory " + cardProcess.accessory.getType() +
                                                                      " does not support reading loyalty cards");
                
                cardProcess.stateTracker.fail(error); // we need to disconnect in this case
            	cardProcess.disconnect();
            }
        }
    }

    @Override
    public final void onStatusChanged(AccessoryProcess sender, Accessory accessoryObject,
                                      AccessoryProcessDetails detailsObject) {
        // not supported
    }

}
