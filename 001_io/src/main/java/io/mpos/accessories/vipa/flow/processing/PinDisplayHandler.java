/*
 * Reports PIN entry progress to the display by posting PIN-type
 * AccessoryDisplayedTextUpdateBusEvent events on the Otto bus. Each event carries the accessory
 * and a DefaultPinInformation holding a status and a digit count. requestPin opens a PIN prompt
 * with status STARTED and zero digits. displayPinStatus turns each accessory PIN event into a
 * status and posts it with the current digit count.
 */
package io.mpos.accessories.vipa.flow.processing;

import com.squareup.otto.Bus;

import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.vipa.VipaPaymentAccessory;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionState;

public final class PinDisplayHandler {
    private VipaPaymentAccessory accessory;
    private Bus bus;

    public PinDisplayHandler(VipaPaymentAccessory accessory, Bus bus) {
        this.accessory = accessory;
        this.bus = bus;
    }

    public final void requestPin(DefaultTransaction transaction) {
        // The transaction switches to AWAITING_PIN before the display event is posted.
        transaction.propagateStateChange(TransactionState.AWAITING_PIN);

        bus.post(new AccessoryDisplayedTextUpdateBusEvent(null, DisplayUpdateType.PIN, new DefaultPINDisplayUpdateSupport(this.accessory, new DefaultPinInformation(PinInformationStatus.STARTED, 0))));
    }

    public final void displayPinStatus(AccessoryPinEvent event, int digits) {
        PinInformationStatus result = null;
        // Example: DIGITS_CHANGED with 0 digits gives STARTED, and with 3 digits gives UPDATED. An
        // event outside these cases leaves the status null, and the update is still posted with
        // it.
        switch (event) {
            case UNKNOWN:
            case DIGITS_CHANGED:
                result = digits == 0 ? PinInformationStatus.STARTED : PinInformationStatus.UPDATED;
                break;
            case OK:
                result = PinInformationStatus.COMPLETED;
                break;
            case INCORRECT:
                result = PinInformationStatus.INCORRECT;
                break;
            case LAST_TRY:
                result = PinInformationStatus.LAST_TRY;
                break;
            // Both of these map to UPDATED, not to COMPLETED or INCORRECT, so the display only
            // refreshes the digit count.
            case ENTRY_ERROR:
            case ENTRY_COMPLETED:
                result = io.mpos.paymentdetails.PinInformationStatus.UPDATED;
                break;
        }
        this.bus.post(new AccessoryDisplayedTextUpdateBusEvent(null, DisplayUpdateType.PIN, new DefaultPINDisplayUpdateSupport(this.accessory, new DefaultPinInformation(result, digits))));
    }
}
