package io.mpos.shared.accessories.modules.listener;

/**
 * Listener for deleting the log of the accessory.
 */
public interface LogDeleteListener {
}
