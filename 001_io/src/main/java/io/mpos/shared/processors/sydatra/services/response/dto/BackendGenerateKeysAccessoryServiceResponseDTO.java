/*
 * Maps the answer of a key generation call: a status string and a data object holding the HSM
 * public key plus one key-and-iksn entry for SRED and one for PIN. Each entry can also carry a
 * terminal management block with its own key and signature. Jackson walks this tree from the top
 * down, from data to KeysDataDTO, then to the two KeyIksn fields, then to an optional
 * TerminalManagement, building each level with its implicit no-argument constructor and its
 * setters. All four classes use NON_NULL, so a missing branch stays null when read and is left out
 * when written.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer of the key generation: the HSM public key and the SRED and PIN keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendGenerateKeysAccessoryServiceResponseDTO {
    private String status;
    private KeysDataDTO data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public KeysDataDTO getData() {
        return data;
    }

    public void setData(KeysDataDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BackendGenerateKeysAccessoryServiceResponseDTO{" +
                "status=" + status +
                ", data=" + data +
                '}';
    }

    /**
     * Being static, it needs no outer instance. sred and pin are separate KeyIksn objects, and
     * either one stays null if the JSON omits it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class KeysDataDTO {
        private String hsmPublicKey;
        private KeyIksn sred;
        private KeyIksn pin;

        public String getHsmPublicKey() {
            return hsmPublicKey;
        }

        public void setHsmPublicKey(String hsmPublicKey) {
            this.hsmPublicKey = hsmPublicKey;
        }

        public KeyIksn getSred() {
            return sred;
        }

        public void setSred(KeyIksn sred) {
            this.sred = sred;
        }

        public KeyIksn getPin() {
            return pin;
        }

        public void setPin(KeyIksn pin) {
            this.pin = pin;
        }

        /**
         * The nested objects print through their own toString, so one call renders the whole key
         * tree.
         */
        @Override
        public String toString() {
            return "KeysDataDTO{" +
                    "hsmPublicKey=" + hsmPublicKey +
                    ", sred=" + sred +
                    ", pin=" + pin +
                    '}';
        }
    }

    /**
     * Shared shape for each generated key: the key string, its iksn and an optional terminal
     * management block.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class KeyIksn {
        private String key;
        private String iksn;
        private TerminalManagement terminalManagement;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getIksn() {
            return iksn;
        }

        public void setIksn(String iksn) {
            this.iksn = iksn;
        }

        public TerminalManagement getTerminalManagement() {
            return terminalManagement;
        }

        public void setTerminalManagement(TerminalManagement terminalManagement) {
            this.terminalManagement = terminalManagement;
        }

        @Override
        public String toString() {
            return "KeyIksn{" +
                    "key=" + key +
                    ", iksn=" + iksn +
                    ", terminalManagement=" + terminalManagement +
                    '}';
        }
    }

    /**
     * Innermost level of the tree: a key string and a signature string, each null when the JSON
     * does not include it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TerminalManagement {
        private String key;
        private String signature;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        @Override
        public String toString() {
            return "TerminalManagement{" +
                    "key=" + key +
                    ", signature=" + signature +
                    '}';
        }
    }
}
