/*
 * Features a payment accessory may support: card entry kinds, display and keypad, encryption,
 * online transactions and refunds.
 */
package io.mpos.accessories.payment;

/**
 * A feature a payment accessory supports.
 */
public enum PaymentAccessoryFeatures {
    NONE,
    MAGNETIC_STRIPE,
    ICC,
    NFC,
    EMV_KERNEL,
    DISPLAY,
    STYLED_SCREENS,
    KEYPAD,
    OFFLINE_PIN,
    PIN_ENCRYPTION,
    SRED_ENCRYPTION,
    ONLINE_TRANSACTIONS,
    REFUND,
    NO_LIGHTS_DISPLAY
}
