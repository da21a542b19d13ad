/*
 * Wraps the configuration answer as a status string plus the data object. The status stays raw
 * text with no parsing, so callers compare it themselves, and data stays null when the backend
 * sends none.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer to the offline configuration request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendOfflineConfigurationResponseDTO {
    private String status;
    private BackendOfflineConfigurationDataDTO data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendOfflineConfigurationDataDTO getData() {
        return data;
    }

    public void setData(BackendOfflineConfigurationDataDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BackendOfflineConfigurationResponseDTO{" +
                "status=" + status +
                ", data=" + data +
                '}';
    }
}
