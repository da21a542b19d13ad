package io.mpos.accessories.components.interaction;

/**
 * A piece of card data that the accessory asks for.
 */
public enum CardDataPrompt {
    CARD_NUMBER,
    EXPIRY_DATE,
    CVV
}
