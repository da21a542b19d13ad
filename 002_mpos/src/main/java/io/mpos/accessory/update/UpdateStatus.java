/*
 * The report the update workflow sends to the server: one encryption selection and a component
 * state each for firmware, software and configuration. All four fields are null after
 * construction, and startUpdate sets each before any step reads it.
 */
package io.mpos.accessory.update;

public class UpdateStatus {
    /**
     * Its enabled flag is set by key injection, and its types are filled just before the report is
     * sent.
     */
    private EncryptionSelection encryption;
    private ComponentUpdateState firmware;
    private ComponentUpdateState software;
    private ComponentUpdateState configuration;

    public EncryptionSelection getEncryption() {
        return encryption;
    }

    public void setEncryption(EncryptionSelection encryption) {
        this.encryption = encryption;
    }

    public ComponentUpdateState getFirmware() {
        return firmware;
    }

    public void setFirmware(ComponentUpdateState firmware) {
        this.firmware = firmware;
    }


    public ComponentUpdateState getSoftware() {
        return software;
    }

    public void setSoftware(ComponentUpdateState software) {
        this.software = software;
    }

    public ComponentUpdateState getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ComponentUpdateState configuration) {
        this.configuration = configuration;
    }
}
