/*
 * Models the error body of a failed backend call: a top-level status string and a nested details
 * object holding an error code and two descriptions. Jackson fills both levels through the
 * setters. NON_NULL on both classes drops any unset field when the object is written back out, so
 * an error without a developer description sends only the code and the plain description.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The error body the backend sends with a failed call.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendErrorDTO {
    private String status;
    private ErrorDetailsDTO error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ErrorDetailsDTO getError() {
        return error;
    }

    public void setError(ErrorDetailsDTO error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "BackendErrorDTO{" +
                "status=" + status +
                ", error=" + error +
                '}';
    }

    /**
     * Because it is static, Jackson can build it with its implicit no-argument constructor and no
     * outer instance. Each of the three strings stays null when the JSON lacks it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ErrorDetailsDTO {
        private String errorCode;
        private String errorDescription;
        private String errorDeveloperDescription;

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }

        public String getErrorDeveloperDescription() {
            return errorDeveloperDescription;
        }

        public void setErrorDeveloperDescription(String errorDeveloperDescription) {
            this.errorDeveloperDescription = errorDeveloperDescription;
        }

        @Override
        public String toString() {
            // Prints all three fields, so one log line shows the code next to both descriptions.
            return "ErrorDetailsDTO{" +
                    "errorCode=" + errorCode +
                    ", errorDescription=" + errorDescription +
                    ", errorDeveloperDescription=" + errorDeveloperDescription +
                    '}';
        }
    }
}
