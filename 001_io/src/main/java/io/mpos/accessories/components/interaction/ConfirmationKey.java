package io.mpos.accessories.components.interaction;

/**
 * A key that confirms a prompt on an accessory.
 */
public enum ConfirmationKey {
    OK,
    CANCEL,
    BACK,
    NUMERIC
}
