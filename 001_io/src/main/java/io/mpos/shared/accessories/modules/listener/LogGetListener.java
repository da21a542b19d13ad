package io.mpos.shared.accessories.modules.listener;

/**
 * Listener for reading the log of the accessory.
 */
public interface LogGetListener {
}
