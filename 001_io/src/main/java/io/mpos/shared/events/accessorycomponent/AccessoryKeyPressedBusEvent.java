/*
 * Bus event pairing an accessory with a key press event; dispatch forwards both to the listener's
 * key callback, or does nothing when the listener is null.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.provider.listener.AccessoryComponentListener;

public final class AccessoryKeyPressedBusEvent extends AccessoryComponentEvent {

	Accessory mAccessory;
	AccessoryKeyEvent mAccessoryKeyEvent;

	public AccessoryKeyPressedBusEvent(Accessory accessory, AccessoryKeyEvent keyEvent) {
		mAccessory = accessory;
		mAccessoryKeyEvent = keyEvent;
	}

	@Override
	public final void dispatch(AccessoryComponentListener listener) {
		if(listener != null) {
			listener.onAccessoryKeyEvent(mAccessory, mAccessoryKeyEvent);
		}
	}

}
