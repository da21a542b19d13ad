/*
 * Card-reading situations that choose the prompt and interfaces for card detection.
 */
package io.mpos.resolvecard;

public enum CardDetectionState {
    CARD_NOT_SUPPORTED,
    WAITING_FOR_CARD,
    WAITING_FOR_CARD_ICC_ONLY,
    WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE,
    INSERT_REQUIRED,
    MAGSTRIPE_FALLBACK_ALLOWED,
}
