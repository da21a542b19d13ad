package io.mpos.shared.events.providercomponent;

import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.ProviderComponentListener;

/**
 * An event posted on the bus that the provider hands to its {@link ProviderComponentListener}s.
 */
public abstract class ProviderComponentEvent extends InternalEvent<ProviderComponentListener> {
}
