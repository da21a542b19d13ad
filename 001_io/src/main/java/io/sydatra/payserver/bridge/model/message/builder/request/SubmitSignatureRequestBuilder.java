package io.sydatra.payserver.bridge.model.message.builder.request;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.request.submitsignature.SignatureType;

/**
 * The reference tag names the execute transaction that asked for the signature.
 */
public class SubmitSignatureRequestBuilder {
    private String tag;
    private String referenceTag;
    private SignatureType type;
    private String data;

    public SubmitSignatureRequestBuilder(String tag, String referenceTag) {
        this.tag = tag;
        this.referenceTag = referenceTag;
    }

    /**
     * data is Base64 image data for DIGITAL signatures and ignored for ON_RECEIPT.
     */
    public SubmitSignatureRequestBuilder signature(SignatureType type, String data) {
        this.type = type;
        this.data = data;
        return this;
    }

    public MasterMessage build() {
        return new MasterMessage(this);
    }

    public String getTag() {
        return tag;
    }

    public String getReferenceTag() {
        return referenceTag;
    }

    public SignatureType getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
