/*
 * Bus event pairing an accessory with a card event; dispatch forwards both to the listener's card
 * callback and skips the call when the listener is null.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.provider.listener.AccessoryComponentListener;

public final class AccessoryCardStateChangedBusEvent extends AccessoryComponentEvent {

	Accessory mAccessory;
	AccessoryCardEvent mAccessoryCardEvent;

	public AccessoryCardStateChangedBusEvent(Accessory accessory, AccessoryCardEvent cardEvent) {
		mAccessory = accessory;
		mAccessoryCardEvent = cardEvent;
	}

	@Override
	public final void dispatch(AccessoryComponentListener listener) {
		if (listener != null) {
			listener.onAccessoryCardEvent(mAccessory, mAccessoryCardEvent);
		}
	}

}
