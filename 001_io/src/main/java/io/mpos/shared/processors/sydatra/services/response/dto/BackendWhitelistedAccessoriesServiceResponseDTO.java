/*
 * Top level of the whitelist answer: a status string and a data block, which in turn holds the
 * list of whitelisted readers and the processing options. Jackson fills both levels through
 * setters and drops null fields on output.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Answer of the whitelist request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendWhitelistedAccessoriesServiceResponseDTO {
    /**
     * Status is kept as a raw string; this class does not interpret it.
     */
    private String status;
    private WhitelistDataDTO data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public WhitelistDataDTO getData() {
        return data;
    }

    public void setData(WhitelistDataDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BackendWhitelistedAccessoriesServiceResponseDTO{" +
                "status=" + status +
                ", data=" + data +
                '}';
    }

    /**
     * A nested static class, so Jackson can build it without an outer instance; it maps the data
     * object of the answer.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class WhitelistDataDTO {
        /**
         * An absent list stays null rather than empty, so code that iterates the readers must
         * check for null first.
         */
        private List<BackendWhiteListReaderDTO> whitelistReaders;
        private BackendProcessingOptionsDTO processingOptions;

        public List<BackendWhiteListReaderDTO> getWhitelistReaders() {
            return whitelistReaders;
        }

        public void setWhitelistReaders(List<BackendWhiteListReaderDTO> whitelistReaders) {
            this.whitelistReaders = whitelistReaders;
        }

        public BackendProcessingOptionsDTO getProcessingOptions() {
            return processingOptions;
        }

        public void setProcessingOptions(BackendProcessingOptionsDTO processingOptions) {
            this.processingOptions = processingOptions;
        }

        @Override
        public String toString() {
            return "WhitelistDataDTO{" +
                    "whitelistReaders=" + whitelistReaders +
                    ", processingOptions=" + processingOptions +
                    '}';
        }
    }
}
