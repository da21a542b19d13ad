/*
 * Bus event recording that an accessory moved to a new state; getAccessoryState exposes the state
 * to bus subscribers, and dispatch forwards accessory and state to the listener's state callback
 * unless the listener is null.
 */
package io.mpos.shared.events.providercomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.provider.listener.ProviderComponentListener;

public final class AccessoryStateChangedBusEvent extends ProviderComponentEvent {

	Accessory mAccessory;
	AccessoryState mAccessoryState;

	public AccessoryStateChangedBusEvent(Accessory accessory, AccessoryState accessoryState) {
		mAccessory = accessory;
		mAccessoryState = accessoryState;
	}

	public AccessoryState getAccessoryState() {
		return mAccessoryState;
	}

	@Override
	public final void dispatch(ProviderComponentListener listener) {
		if (listener != null) {
			listener.onAccessoryStateChange(mAccessory, mAccessoryState);
		}
	}

}
