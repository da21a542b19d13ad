/*
 * Wraps the accessory answer as a status string and a data object of required entities. The same
 * wrapper type serves all three request kinds, so the type alone does not tell which request was
 * answered. A missing data key leaves data null.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer of the required software, configuration and firmware requests.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendAccessoryServicesResponseDTO {
    private String status;
    private BackendWhiteListReaderRequiredEntitiesDTO data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendWhiteListReaderRequiredEntitiesDTO getData() {
        return data;
    }

    public void setData(BackendWhiteListReaderRequiredEntitiesDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BackendAccessoryServicesResponseDTO{" +
                "status=" + status +
                ", data=" + data +
                '}';
    }
}
