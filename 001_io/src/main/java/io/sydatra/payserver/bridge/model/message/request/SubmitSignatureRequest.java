package io.sydatra.payserver.bridge.model.message.request;

import io.sydatra.payserver.bridge.model.message.request.submitsignature.SignatureType;

import javax.validation.constraints.NotNull;

/**
 * The customer's signature for the execute transaction named by the message's referenceTag. data
 * holds Base64 image data for DIGITAL signatures.
 */
public class SubmitSignatureRequest {
    @NotNull
    private SignatureType type;

    private String data;

    public SignatureType getType() {
        return type;
    }

    public void setType(SignatureType type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "SubmitSignatureRequest{" +
                "type=" + type +
                ", data length=" + (data == null ? 0 : data.length()) +
                '}';
    }
}
