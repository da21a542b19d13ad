/*
 * Groups the inputs of an encryption update: the EncryptionRequirements plus one ConfigurationInfo
 * for each encryption type, matching the SRED, PIN and GENERIC values of
 * EncryptionRequirements.EncryptionType. All four fields are null until their setters run, and the
 * getters return the stored references.
 */
package io.mpos.accessory.update;

public final class UpdateContext {

    private EncryptionRequirements requirements;
    private ConfigurationInfo sredConfig;
    private ConfigurationInfo pinConfig;
    private ConfigurationInfo genericConfig;

    public final EncryptionRequirements getRequirements() {
        return requirements;
    }

    public final void setRequirements(EncryptionRequirements requirements) {
        this.requirements = requirements;
    }

    public final ConfigurationInfo getSredConfig() {
        return sredConfig;
    }

    public final void setSredConfig(ConfigurationInfo sredConfig) {
        this.sredConfig = sredConfig;
    }

    public final ConfigurationInfo getPinConfig() {
        return pinConfig;
    }

    public final void setPinConfig(ConfigurationInfo pinConfig) {
        this.pinConfig = pinConfig;
    }

    public final ConfigurationInfo getGenericConfig() {
        return genericConfig;
    }

    public final void setGenericConfig(ConfigurationInfo genericConfig) {
        this.genericConfig = genericConfig;
    }
}
