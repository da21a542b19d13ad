/*
 * Pairs the Base64 image of a signature with the name of its type, both as plain strings set by
 * Jackson or by callers.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A signature: the Base64 image and its type name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendCustomerVerificationSignatureDTO {
    private String image;
    private String type;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The whole image string goes into the result, so this text grows with the size of the image
     * data.
     */
    @Override
    public String toString() {
        return "BackendCustomerVerificationSignatureDTO{" +
                "image=" + image +
                ", type=" + type +
                '}';
    }
}
