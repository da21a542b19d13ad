package io.mpos.shared.events.accessorycomponent;

import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.AccessoryComponentListener;

/**
 * An event posted on the bus that the provider hands to its {@link AccessoryComponentListener}s.
 */
public abstract class AccessoryComponentEvent extends InternalEvent<AccessoryComponentListener> {
}
