package io.mpos.shared.accessories;

/**
 * How encryption keys get onto an accessory: generated on it, or loaded onto it.
 */
public enum EncryptionKeyInjectionStrategy {
    NOT_SUPPORTED,
    KEY_GENERATION,
    KEY_LOADING
}
