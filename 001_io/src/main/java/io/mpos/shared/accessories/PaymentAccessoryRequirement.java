package io.mpos.shared.accessories;

/**
 * Special handling a payment accessory requires from the workflows.
 */
public enum PaymentAccessoryRequirement {
    NONE,
    AMOUNT_CONFIRMATION,
    AUTHENTICATE_BEFORE_UPDATE,
    CONTACTLESS_ONLY_WORKAROUND,
    MANUAL_NFC_ACTIVATION,
    MOTO_ABORT_SKIPS_ENTRY,
    NO_NFC_START_DISPLAY
}
