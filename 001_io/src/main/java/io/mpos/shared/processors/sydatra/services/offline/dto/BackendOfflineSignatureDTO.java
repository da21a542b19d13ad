/*
 * Holds one offline signature as a JSON object with type and data properties, read and set through
 * plain getters and setters; Jackson leaves out either property while it is null.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A signature: its type name and the Base64 image data.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendOfflineSignatureDTO {
    private String type;
    private String data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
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
        // The returned text includes the whole image data.
        return "BackendOfflineSignatureDTO{" +
                "type=" + type +
                ", data=" + data +
                '}';
    }
}
