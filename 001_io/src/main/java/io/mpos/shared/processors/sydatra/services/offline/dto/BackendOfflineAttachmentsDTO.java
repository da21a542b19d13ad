/*
 * Groups the attachments of an offline transaction. The signature is the only attachment, so an
 * attachments object without one is written as {} under NON_NULL inclusion.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Attachments of an offline transaction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendOfflineAttachmentsDTO {
    private BackendOfflineSignatureDTO signature;

    public BackendOfflineSignatureDTO getSignature() {
        return signature;
    }

    public void setSignature(BackendOfflineSignatureDTO signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "BackendOfflineAttachmentsDTO{" +
                "signature=" + signature +
                '}';
    }
}
