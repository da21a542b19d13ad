/*
 * Bus event carrying display lines, their update type and a support object to a
 * ProviderComponentListener's display callback. When a PIN update arrives with no lines, dispatch
 * first builds them from the PIN information, using the default display size and the provider's
 * locale.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.displayupdate.PINDisplayUpdateSupport;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.provider.AbstractProvider;

public final class AccessoryDisplayedTextUpdateBusEvent extends ProviderComponentEvent {

	String[] mDisplayedText;
	DisplayUpdateType mDisplayUpdateType;
	DisplayUpdateSupport mDisplayUpdateSupport;

	public AccessoryDisplayedTextUpdateBusEvent(String[] displayedText, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport) {
		mDisplayedText = displayedText;
		mDisplayUpdateType = displayUpdateType;
		mDisplayUpdateSupport = displayUpdateSupport;
	}

	public final String[] getDisplayedText() {
		return mDisplayedText;
	}

	public final DisplayUpdateType getDisplayUpdateType() {
		return mDisplayUpdateType;
	}

	public final DisplayUpdateSupport getDisplayUpdateSupport() {
		return mDisplayUpdateSupport;
	}

	@Override
	public final void dispatch(ProviderComponentListener listener) {
		if(listener != null) {
			if (mDisplayUpdateType == DisplayUpdateType.PIN && mDisplayedText == null) {
				// The cast assumes PIN updates always carry a PINDisplayUpdateSupport; any other
				// support type throws ClassCastException here. The built lines are stored back
				// into the field, so later dispatches and getDisplayedText return them without
				// rebuilding.
				mDisplayedText = DefaultPinInformation.constructPINEntryText(((PINDisplayUpdateSupport) mDisplayUpdateSupport).getPinInformation(), LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, AbstractProvider.sLocale);
			}
			listener.onDisplayUpdate(mDisplayedText, mDisplayUpdateType, mDisplayUpdateSupport);
		}
	}

}
