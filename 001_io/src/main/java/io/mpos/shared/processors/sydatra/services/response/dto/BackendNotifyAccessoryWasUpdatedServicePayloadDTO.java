/*
 * Builds the body of the notice that a reader was updated: encryption details plus one component
 * block each for SRED software, PIN software and the OS. The outer object and
 * ConfigurationInformationDTO take all their values in their constructors and have only getters.
 * ComponentInformationDTO and EncryptionInformationDTO are filled through setters. The outer
 * object keeps the references it receives, so a component block can be filled before or after it
 * is passed in. NON_NULL drops null references, but the primitive updated flags are written every
 * time and are false by default.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of the notification that a reader was updated.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendNotifyAccessoryWasUpdatedServicePayloadDTO {
    private EncryptionInformationDTO encryption;
    private ComponentInformationDTO sredSoftware;
    private ComponentInformationDTO pinSoftware;
    private ComponentInformationDTO os;

    /**
     * Stores the four references as given, with no copy and no null check. A null argument leaves
     * that key out of the JSON.
     */
    public BackendNotifyAccessoryWasUpdatedServicePayloadDTO(EncryptionInformationDTO encryption, ComponentInformationDTO sredSoftware, ComponentInformationDTO pinSoftware, ComponentInformationDTO os) {
        this.encryption = encryption;
        this.sredSoftware = sredSoftware;
        this.pinSoftware = pinSoftware;
        this.os = os;
    }

    public EncryptionInformationDTO getEncryption() {
        return encryption;
    }

    public ComponentInformationDTO getSredSoftware() {
        return sredSoftware;
    }

    public ComponentInformationDTO getPinSoftware() {
        return pinSoftware;
    }

    public ComponentInformationDTO getOs() {
        return os;
    }

    @Override
    public String toString() {
        return "BackendNotifyAccessoryWasUpdatedServicePayloadDTO{" +
                "encryption=" + encryption +
                ", sredSoftware=" + sredSoftware +
                ", pinSoftware=" + pinSoftware +
                ", os=" + os +
                '}';
    }

    /**
     * The state of one software component: the server version string, an updated flag and an array
     * of configuration items.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ComponentInformationDTO {
        private String serverVersion;
        /**
         * Being a primitive, it defaults to false and NON_NULL never drops it. The JSON therefore
         * carries updated false even when setUpdated was never called.
         */
        private boolean updated;
        private ConfigurationInformationDTO[] items;

        public String getServerVersion() {
            return serverVersion;
        }

        public void setServerVersion(String serverVersion) {
            this.serverVersion = serverVersion;
        }

        public boolean isUpdated() {
            return updated;
        }

        public void setUpdated(boolean updated) {
            this.updated = updated;
        }

        public ConfigurationInformationDTO[] getItems() {
            return items;
        }

        public void setItems(ConfigurationInformationDTO[] items) {
            this.items = items;
        }

        @Override
        public String toString() {
            return "ComponentInformationDTO{" +
                    "serverVersion=" + serverVersion +
                    ", updated=" + updated +
                    ", items=" + items +
                    '}';
        }
    }

    /**
     * One configuration item, given by name, version, hash and signature. All four are fixed by
     * the constructor, since the class has no setters.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ConfigurationInformationDTO {
        private String name;
        private String version;
        private String hash;
        private String signature;

        /**
         * Arguments must come in the order name, version, hash, signature. All are strings, so a
         * swap compiles without warning.
         */
        public ConfigurationInformationDTO(String name, String version, String hash, String signature) {
            this.name = name;
            this.version = version;
            this.hash = hash;
            this.signature = signature;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getHash() {
            return hash;
        }

        public String getSignature() {
            return signature;
        }

        @Override
        public String toString() {
            return "ConfigurationInformationDTO{" +
                    "name=" + name +
                    ", version=" + version +
                    ", hash=" + hash +
                    ", signature=" + signature +
                    '}';
        }
    }

    /**
     * Whether encryption was updated, plus the array of available entries. A null array is omitted
     * from the JSON, while the flag is written regardless.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class EncryptionInformationDTO {
        private boolean updated;
        private String[] available;

        public boolean isUpdated() {
            return updated;
        }

        public void setUpdated(boolean updated) {
            this.updated = updated;
        }

        public String[] getAvailable() {
            return available;
        }

        public void setAvailable(String[] available) {
            this.available = available;
        }

        @Override
        public String toString() {
            return "EncryptionInformationDTO{" +
                    "updated=" + updated +
                    ", available=" + available +
                    '}';
        }
    }
}
