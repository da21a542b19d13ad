/*
 * Pairs a version string with a map of BackendAccessoryFileDTO entries. Jackson builds the map
 * from a JSON object with one entry per key, and nothing here links the version to the files.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * A version and its files, keyed by file name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendWhiteListReaderRequiredEntitiesDTO {
    private String version;
    private Map<String, BackendAccessoryFileDTO> files;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, BackendAccessoryFileDTO> getFiles() {
        return files;
    }

    /**
     * Stores the given map itself, so a null argument leaves files null.
     */
    public void setFiles(Map<String, BackendAccessoryFileDTO> files) {
        this.files = files;
    }

    @Override
    public String toString() {
        return "BackendWhiteListReaderRequiredEntitiesDTO{" +
                "version=" + version +
                ", files=" + files +
                '}';
    }
}
