/*
 * Carries the result of a key-generation call for an accessory: a nested Certificate with three
 * certificate strings, plus an iksn string. The outer class defines no equals or hashCode, so two
 * instances are equal only if they are the same object. toString prints iksn in full and hands
 * certificates to Certificate.toString, which shortens each certificate string.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendGenerateKeysAccessoryServicePayloadDTO {

    Certificate certificates;
    String iksn;

    public BackendGenerateKeysAccessoryServicePayloadDTO() {

    }

    public Certificate getCertificates() {
        return certificates;
    }

    public void setCertificates(Certificate certificates) {
        this.certificates = certificates;
    }

    public String getIksn() {
        return iksn;
    }

    public void setIksn(String iksn) {
        this.iksn = iksn;
    }

    @Override
    public String toString() {
        return "BackendGenerateKeysAccessoryServicePayloadDTO{" +
                "certificates=" + certificates +
                ", iksn='" + iksn + '\'' +
                '}';
    }

    /**
     * Static, so a Certificate can be created without any enclosing payload object.
     */
    public static class Certificate {

        String productSigning;
        String terminal;
        String temporaryKeyLoading;

        public Certificate() {
        }

        public String getProductSigning() {
            return productSigning;
        }

        public void setProductSigning(String productSigning) {
            this.productSigning = productSigning;
        }

        public String getTerminal() {
            return terminal;
        }

        public void setTerminal(String terminal) {
            this.terminal = terminal;
        }

        public String getTemporaryKeyLoading() {
            return temporaryKeyLoading;
        }

        public void setTemporaryKeyLoading(String temporaryKeyLoading) {
            this.temporaryKeyLoading = temporaryKeyLoading;
        }

        @Override
        public String toString() {

            // certificates are shortened to at most 100 characters plus their full length
            String truncatedTemporaryKeyLoading = temporaryKeyLoading != null && temporaryKeyLoading.length() != 0 ?  temporaryKeyLoading.substring(0, Math.min(temporaryKeyLoading.length(), 100)) + "[#" + temporaryKeyLoading.length() + "]" : "";

            // Example: a 250-character productSigning prints as its first 100 characters followed
            // by [#250], a 40-character one prints whole followed by [#40], and null or empty
            // prints as an empty string.
            String truncatedProductSigning = "";
            if(productSigning != null && productSigning.length() != 0) {
                truncatedProductSigning = productSigning.substring(0, Math.min(productSigning.length(), 100)) + "[#" + productSigning.length() + "]";
            }

            // Same rule as the other two fields, written as a ternary; Math.min keeps substring
            // within range for values shorter than 100 characters.
            String truncatedTerminal = terminal != null && terminal.length() != 0 ? terminal.substring(0, Math.min(terminal.length(), 100)) + "[#" + terminal.length() + "]" : "";

            return "Certificate{" +
                    "productSigning='" + truncatedProductSigning + '\'' +
                    ", terminal='" + truncatedTerminal + '\'' +
                    ", temporaryKeyLoading='" + truncatedTemporaryKeyLoading + '\'' +
                    '}';
        }
    }
}
