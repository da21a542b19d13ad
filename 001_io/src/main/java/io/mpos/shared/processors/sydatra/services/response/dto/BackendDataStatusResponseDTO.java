/*
 * Carries a status string and a data value of any JSON type. When Jackson reads into the Object
 * field, it picks the Java type from the JSON, such as a String for a quoted value or a Map for an
 * object, so callers check the type before casting.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An answer whose data is a plain value, such as a Base64 string.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendDataStatusResponseDTO {
    private String status;
    private Object data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BackendDataStatusResponseDTO{" +
                "status=" + status +
                ", data=" + data +
                '}';
    }
}
