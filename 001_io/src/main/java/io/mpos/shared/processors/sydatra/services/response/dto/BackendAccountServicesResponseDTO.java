/*
 * Maps the login answer: a status string and a nested data object holding the merchant identifier
 * and secret key. Jackson fills both levels from the keys status, data.merchantIdentifier and
 * data.merchantSecretKey. When BackendObjectMapper reads the answer, any keys these classes lack
 * are skipped instead of failing the parse.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer of the login: the merchant credentials.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendAccountServicesResponseDTO {
    private String status;
    private AccountDataDTO data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public AccountDataDTO getData() {
        return data;
    }

    public void setData(AccountDataDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BackendAccountServicesResponseDTO{" +
                "status=" + status +
                ", data=" + data +
                '}';
    }

    /**
     * The class is static, so Jackson can create it without an outer instance. Both fields are
     * plain strings with no checks, and each stays null when its key is absent from the answer.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AccountDataDTO {
        private String merchantIdentifier;
        private String merchantSecretKey;

        public String getMerchantIdentifier() {
            return merchantIdentifier;
        }

        public void setMerchantIdentifier(String merchantIdentifier) {
            this.merchantIdentifier = merchantIdentifier;
        }

        public String getMerchantSecretKey() {
            return merchantSecretKey;
        }

        public void setMerchantSecretKey(String merchantSecretKey) {
            this.merchantSecretKey = merchantSecretKey;
        }

        @Override
        public String toString() {
            return "AccountDataDTO{" +
                    "merchantIdentifier=" + merchantIdentifier +
                    ", merchantSecretKey=" + merchantSecretKey +
                    '}';
        }
    }
}
