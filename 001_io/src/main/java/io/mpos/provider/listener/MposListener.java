package io.mpos.provider.listener;

/**
 * Marks the listeners that a provider delivers its events to.
 */
public interface MposListener {
}
