/*
 * Bus event carrying an accessory, its battery state and its battery level as given; dispatch
 * passes all three unchanged to the listener's battery callback and does nothing when the listener
 * is null.
 */
package io.mpos.shared.events.accessorycomponent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.provider.listener.AccessoryComponentListener;

public final class AccessoryBatteryStateChangedBusEvent extends AccessoryComponentEvent {

	Accessory mAccessory;
	AccessoryBatteryState mBatteryState;
	int mBatteryLevel;

	public AccessoryBatteryStateChangedBusEvent(Accessory accessory, AccessoryBatteryState batteryState, int batteryLevel) {
		mAccessory = accessory;
		mBatteryState = batteryState;
		mBatteryLevel = batteryLevel;
	}

	@Override
	public final void dispatch(AccessoryComponentListener listener) {
		if (listener != null) {
			listener.onAccessoryBatteryEvent(mAccessory, mBatteryState, mBatteryLevel);
		}
	}

}
