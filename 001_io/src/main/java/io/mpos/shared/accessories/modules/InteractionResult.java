package io.mpos.shared.accessories.modules;

/**
 * The answer of the consumer to a confirmation request on the accessory.
 */
public enum InteractionResult {
    YES
}
