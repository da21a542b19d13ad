/*
 * Maps the answer of a key files request: a status string and a data object whose files map ties
 * each string key to an accessory file object. Jackson reads the JSON object under files into the
 * map, one entry per property name. When files is absent, the map stays null rather than empty, so
 * callers check for null before iterating.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Answer of the key files request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendGetKeysAccessoryServiceResponseDTO {
    private String status;
    private KeyFilesDTO data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public KeyFilesDTO getData() {
        return data;
    }

    public void setData(KeyFilesDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BackendGetKeysAccessoryServiceResponseDTO{" +
                "status=" + status +
                ", data=" + data +
                '}';
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class KeyFilesDTO {
        private Map<String, BackendAccessoryFileDTO> files;

        public Map<String, BackendAccessoryFileDTO> getFiles() {
            return files;
        }

        public void setFiles(Map<String, BackendAccessoryFileDTO> files) {
            this.files = files;
        }

        @Override
        public String toString() {
            return "KeyFilesDTO{" +
                    "files=" + files +
                    '}';
        }
    }
}
