/*
 * Carries one accessory file as text: a version string, the payload, two digests and a signature.
 * Nothing here decodes the payload or checks it against the digests or the signature. toString
 * writes the whole payload, so its length grows with the file.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A file for an accessory. Data, signature and digests are Base64 text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendAccessoryFileDTO {
    private String version;
    /**
     * Holds the whole file body in a single string, so memory use grows with the size of the file.
     */
    private String data;
    private String md5;
    private String sha256;
    private String signature;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "BackendAccessoryFileDTO{" +
                "version=" + version +
                ", data=" + data +
                ", md5=" + md5 +
                ", sha256=" + sha256 +
                ", signature=" + signature +
                '}';
    }
}
