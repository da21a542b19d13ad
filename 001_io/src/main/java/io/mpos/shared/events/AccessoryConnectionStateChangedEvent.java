/*
 * Pairs an accessory with the connection state it moved to; both values come from the constructor
 * and are read back through final getters, and unlike the component events there is no dispatch
 * method.
 */
package io.mpos.shared.events;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.shared.accessories.AbstractAccessory;

/**
 * Posted on the bus when the connection state of an accessory changed.
 */
public final class AccessoryConnectionStateChangedEvent {

    /**
     * Package-private and not final, so code in this package can still reassign either field after
     * construction.
     */
    AbstractAccessory mAbstractAccessory;
    AccessoryConnectionState mConnectionState;

    public AccessoryConnectionStateChangedEvent(AbstractAccessory abstractAccessory, AccessoryConnectionState connectionState) {
        mAbstractAccessory = abstractAccessory;
        mConnectionState = connectionState;
    }

    public final AbstractAccessory getAbstractAccessory() {
        return mAbstractAccessory;
    }

    public final AccessoryConnectionState getConnectionState() {
        return mConnectionState;
    }
}
