/*
 * Mutable holder saying whether encryption is required and which of the three types SRED, PIN and
 * GENERIC apply. The type set is null until setEncryptionTypes is called, and the EnumSet
 * reference is stored and returned as given.
 */
package io.mpos.accessory.update;

import java.util.EnumSet;

public final class EncryptionRequirements {

    public enum EncryptionType {
        SRED,
        PIN,
        GENERIC
    }

    private boolean required;
    private EnumSet<EncryptionType> encryptionTypes;

    public final boolean isRequired() {
        return required;
    }

    public final void setRequired(boolean required) {
        this.required = required;
    }

    public final EnumSet<EncryptionType> getEncryptionTypes() {
        return encryptionTypes;
    }

    public final void setEncryptionTypes(EnumSet<EncryptionType> encryptionTypes) {
        this.encryptionTypes = encryptionTypes;
    }
}
