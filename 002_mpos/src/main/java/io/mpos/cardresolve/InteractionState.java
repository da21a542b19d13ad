package io.mpos.cardresolve;

/**
 * Whether a card resolution runs normally or is being aborted; only a NORMAL one can still be
 * aborted.
 */
public enum InteractionState {
    NORMAL,
    ABORT
}
