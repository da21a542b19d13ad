/*
 * Holds the configuration data: one active token, a list of deprecated tokens and the merchant
 * details, each filled by Jackson from the matching key. Nothing here orders or checks the tokens,
 * so the same token may appear in both places, and an absent key leaves its field null.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The active and deprecated configuration tokens and the merchant details.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendOfflineConfigurationDataDTO {
    private BackendConfigurationTokenDTO active;
    /**
     * Kept as a list, so the order and any duplicates from the JSON are preserved as sent.
     */
    private List<BackendConfigurationTokenDTO> deprecated;
    private BackendConfigurationMerchantDetailsDTO merchantDetails;

    public BackendConfigurationTokenDTO getActive() {
        return active;
    }

    public void setActive(BackendConfigurationTokenDTO active) {
        this.active = active;
    }

    public List<BackendConfigurationTokenDTO> getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(List<BackendConfigurationTokenDTO> deprecated) {
        this.deprecated = deprecated;
    }

    public BackendConfigurationMerchantDetailsDTO getMerchantDetails() {
        return merchantDetails;
    }

    public void setMerchantDetails(BackendConfigurationMerchantDetailsDTO merchantDetails) {
        this.merchantDetails = merchantDetails;
    }

    @Override
    public String toString() {
        return "BackendOfflineConfigurationDataDTO{" +
                "active=" + active +
                ", deprecated=" + deprecated +
                ", merchantDetails=" + merchantDetails +
                '}';
    }
}
