/*
 * Handles the result of the accessory update that ConnectAccessoryListener starts, and either
 * starts the card read or ends the card process. It also turns the update's checking and updating
 * status changes into connecting state details of the card process. This is what lets requestAbort
 * cancel the update while it is checking. Each path here that ends the process disconnects,
 * because the accessory is already connected.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.accessories.components.card.parameters.CardParameters;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;

final class UpdateAccessoryListener implements AccessoryUpdateListener {

    private DefaultCardProcess cardProcess;

    UpdateAccessoryListener(final DefaultCardProcess cardProcess) {
        this.cardProcess = cardProcess;
    }

    @Override
    public final void onCompleted(AccessoryProcess sender, final Accessory accessoryObject,
                                  final AccessoryProcessDetails detailsObject) {
        AccessoryProcessDetails details = detailsObject;
        
        DefaultProvider defaultProvider = (DefaultProvider) cardProcess.provider;
        Configuration onlineConfiguration = defaultProvider.getOnlineConfiguration();
        // A missing processing options container counts as the feature being off. This check comes
        // before the update result is read, so without READ_LOYALTY_CARD the process fails even
        // after an aborted or failed update.
        if (onlineConfiguration.getProcessingOptionsContainer() == null || 
        		!onlineConfiguration.getProcessingOptionsContainer()
        				.hasFeature(ProcessingOption.Feature.READ_LOYALTY_CARD)) {
            MposError error = new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, 
            		"Read loyalty card feature not enabled");
            
            cardProcess.stateTracker.fail(error);
            cardProcess.disconnect();
        } else if (details.getState() == AccessoryProcessDetailsState.ABORTED) {
            Log.i("CardProcess", "accessory update cancelled");
            cardProcess.abort(true);
        } else if (details.getState() == AccessoryProcessDetailsState.FAILED && details.getError() != null) {
            Log.i("CardProcess", "accessory update failed: " + details.getError());
    
            MposError error = details.getError();
            cardProcess.stateTracker.fail(error);
            cardProcess.disconnect();
        } else {
            Log.i("CardProcess", "accessory update success");
            
            // An abort requested during the update that was not forwarded to it is honoured here,
            // and the accessory is disconnected.
            if (cardProcess.aborted) {
                cardProcess.abort(true);
            } else {
                // From this state on, requestAbort routes abort requests to cardComponent.abort.
                cardProcess.stateTracker.updateStateDetails(CardProcessDetailsStateDetails.WAITING_FOR_CARD_PRESENTATION);
    
                // Built with only readCard set.
                ReadCardParameters parameters = new CardParameters.Builder().readCard().build();
                cardProcess.cardComponent.readCard(parameters, new CardReadListener(cardProcess));
            }
        }
    }

    @Override
    public final void onStatusChanged(AccessoryProcess sender, final Accessory accessoryObject,
                                      final AccessoryProcessDetails detailsObject) {
        AccessoryProcessDetails details = detailsObject;
        // Only the checking and updating steps are reported to the card process; the other update
        // states are ignored here.
        switch (details.getStateDetails()) {
            case INITIALIZED:
            case CONNECTING_TO_ACCESSORY:
            case CONNECTING_TO_ACCESSORY_RETRYING:
            case COMPLETED:
            case ABORTED:
            case FAILED:
            case PROVISIONING_ACCESSORY:
                // not used
                break;
            case CHECKING_FOR_UPDATE:
                cardProcess.stateTracker.updateStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE);
                break;
            case UPDATING_ACCESSORY:
                cardProcess.stateTracker.updateStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING);
                break;
        }
    }

}
