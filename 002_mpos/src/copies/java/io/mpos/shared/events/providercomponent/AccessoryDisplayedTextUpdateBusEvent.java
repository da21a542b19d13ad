/*
 * Carries one display update from an accessory and hands it to a provider component listener,
 * filling in PIN entry text when none was given.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.displayupdate.PINDisplayUpdateSupport;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.provider.AbstractProvider;

public final class AccessoryDisplayedTextUpdateBusEvent extends ProviderComponentEvent {

    String[] mDisplayedText;
    DisplayUpdateType mDisplayUpdateType;
    DisplayUpdateSupport mDisplayUpdateSupport;

    public AccessoryDisplayedTextUpdateBusEvent(String[] displayedText, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport) {
        super();
        this.mDisplayedText = displayedText;
        this.mDisplayUpdateType = displayUpdateType;
        this.mDisplayUpdateSupport = displayUpdateSupport;
    }

    public String[] getDisplayedText() {
        return mDisplayedText;
    }

    public DisplayUpdateSupport getDisplayUpdateSupport() {
        return mDisplayUpdateSupport;
    }

    @Override
    public void dispatch(ProviderComponentListener listener) {
        if(listener != null) {
            // For a PIN update without text, the lines are built from the PIN information at width
            // 40 and stored, so later dispatches reuse them. The support object must then be a
            // PINDisplayUpdateSupport or the cast throws. With a null listener nothing is built or
            // sent.
            if(mDisplayUpdateType == DisplayUpdateType.PIN && mDisplayedText == null) {
                mDisplayedText = DefaultPinInformation.constructPINEntryText(((PINDisplayUpdateSupport)mDisplayUpdateSupport).getPinInformation(), 40, AbstractProvider.sLocale);
            }

            listener.onDisplayUpdate(mDisplayedText, mDisplayUpdateType, mDisplayUpdateSupport);
        }
    }
}
