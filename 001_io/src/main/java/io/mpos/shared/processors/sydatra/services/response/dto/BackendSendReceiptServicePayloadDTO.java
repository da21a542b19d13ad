/*
 * Request body that carries only the receipt recipient. The constructor fixes the value and a
 * getter reads it; with no setter it cannot change after creation, and a null recipient is left
 * out of the JSON.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of the request that sends a receipt.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendSendReceiptServicePayloadDTO {
    private String recipient;

    public BackendSendReceiptServicePayloadDTO(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipient() {
        return recipient;
    }

    @Override
    public String toString() {
        return "BackendSendReceiptServicePayloadDTO{" +
                "recipient=" + recipient +
                '}';
    }
}
