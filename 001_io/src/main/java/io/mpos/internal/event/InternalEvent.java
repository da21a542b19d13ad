package io.mpos.internal.event;

/**
 * An event that the provider's event queue hands to every listener of kind L, or keeps until one
 * is registered.
 */
public abstract class InternalEvent<L> {

    public abstract void dispatch(L listener);
}
