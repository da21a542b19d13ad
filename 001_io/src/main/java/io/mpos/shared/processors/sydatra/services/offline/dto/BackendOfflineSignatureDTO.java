package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackendOfflineSignatureDTO that = (BackendOfflineSignatureDTO) o;
        return Objects.equals(type, that.type)
                && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, data);
    }

    @Override
    public String toString() {
        return "BackendOfflineSignatureDTO{" +
                "type=" + type +
                ", data=" + data +
                '}';
    }
}
