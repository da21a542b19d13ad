/*
 * Sixth step of the connect setup chain: it records whether a card is inserted when the card
 * subscription succeeds, then attaches to key press updates. Later card events keep the
 * accessory's card-present flag current, show the idle screen once after a removal when that was
 * requested, and are posted on the event bus. A failure ends the chain through the final listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryCardStateChangedBusEvent;

final class CardStatusSetupListener implements AccessoryCardStatusUpdateListener
{
    private SuccessFailureListener listener;

    CardStatusSetupListener(MiuraPaymentAccessory paymentAccessory, SuccessFailureListener listener)
    {
        accessory = paymentAccessory;
        this.listener = listener;
    }

    public final void success(Accessory accessory, AccessoryCardEvent accessoryCardEvent)
    {
        // Any initial event other than INSERTED counts as no card present.
        this.accessory.mCardPresent = accessoryCardEvent == AccessoryCardEvent.INSERTED;
        this.accessory.mStatusModule.attachToKeyPressedUpdates(new KeyPressedSetupListener(this.accessory, listener));
    }

    public final void failure(Accessory accessory, MposError error)
    {
        listener.onFailure(error);
    }

    public final void update(Accessory accessory, AccessoryCardEvent accessoryCardEvent)
    {
        // Events other than INSERTED and REMOVED leave the flag as it was.
        if(accessoryCardEvent == AccessoryCardEvent.INSERTED)
            this.accessory.mCardPresent = true;
        else
        if(accessoryCardEvent == AccessoryCardEvent.REMOVED)
            this.accessory.mCardPresent = false;
        // The flag is cleared before showing the idle screen, so it fires only once per request
        // even if more events without a card follow.
        if(this.accessory.mShowIdleScreenTimerAfterCardRemoval && !this.accessory.mCardPresent)
        {
            this.accessory.mShowIdleScreenTimerAfterCardRemoval = false;
            this.accessory.mDisplayModule.displayIdleScreen(new CardRemovedIdleScreenListener());
        }
        // Every card event is posted, whether or not it changed the flag.
        BusProvider.getInstance().post(new AccessoryCardStateChangedBusEvent(accessory, accessoryCardEvent));
    }

    private MiuraPaymentAccessory accessory;
}
