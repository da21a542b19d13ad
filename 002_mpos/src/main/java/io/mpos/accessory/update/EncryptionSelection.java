/*
 * Records whether keys were injected in an update run and which encryption types the device
 * reports as ready. The update workflow sets both fields.
 */
package io.mpos.accessory.update;

import java.util.EnumSet;

public class EncryptionSelection {
    private boolean enabled;

    public enum EncryptionType {
        SRED, PIN, GENERIC;
    }

    /**
     * Null until set; the update workflow always passes a set, empty when no type is ready.
     */
    private EnumSet<EncryptionType> types;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public EnumSet<EncryptionType> getTypes() {
        return types;
    }

    public void setTypes(EnumSet<EncryptionType> types) {
        this.types = types;
    }


}
