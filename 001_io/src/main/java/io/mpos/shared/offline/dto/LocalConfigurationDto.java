/*
 * Holds the locally stored offline configuration: an active configuration token, a list of
 * deprecated tokens, merchant details, processing options and whitelisted readers. It is a
 * Jackson-mapped bean with a no-argument constructor and plain setters. Equality, hashing and
 * toString cover all five fields, and a null field equals only another null.
 */
package io.mpos.shared.offline.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationMerchantDetailsDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationTokenDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderDTO;

import java.util.List;

/**
 * Unknown JSON properties are skipped, so stored data with extra fields still deserializes instead
 * of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalConfigurationDto {
    private BackendConfigurationTokenDTO active;
    /**
     * Tokens kept alongside the active one. Null and an empty list are not equal under equals.
     */
    private List<BackendConfigurationTokenDTO> deprecated;
    private BackendConfigurationMerchantDetailsDTO merchantDetails;
    private BackendProcessingOptionsDTO processingOptions;
    private List<BackendWhiteListReaderDTO> whitelistReaders;

    /**
     * Jackson instantiates the bean through this constructor before calling the setters.
     */
    public LocalConfigurationDto() {
    }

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

    public BackendProcessingOptionsDTO getProcessingOptions() {
        return processingOptions;
    }

    public void setProcessingOptions(BackendProcessingOptionsDTO processingOptions) {
        this.processingOptions = processingOptions;
    }

    public List<BackendWhiteListReaderDTO> getWhitelistReaders() {
        return whitelistReaders;
    }

    public void setWhitelistReaders(List<BackendWhiteListReaderDTO> whitelistReaders) {
        this.whitelistReaders = whitelistReaders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalConfigurationDto that = (LocalConfigurationDto) o;

        // Each field is compared null-safely, in declaration order, and the first mismatch returns
        // false. The nested DTOs and list elements must implement equals for value comparison.
        if (active != null ? !active.equals(that.active) : that.active != null) return false;
        if (deprecated != null ? !deprecated.equals(that.deprecated) : that.deprecated != null) return false;
        if (merchantDetails != null ? !merchantDetails.equals(that.merchantDetails) : that.merchantDetails != null)
            return false;
        if (processingOptions != null ? !processingOptions.equals(that.processingOptions) : that.processingOptions != null)
            return false;
        return whitelistReaders != null ? whitelistReaders.equals(that.whitelistReaders) : that.whitelistReaders == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier fold, with null contributing 0. All fields null gives 0.
        // Only active set with hash a gives a*31^4 = a*923521.
        int result = active != null ? active.hashCode() : 0;
        result = 31 * result + (deprecated != null ? deprecated.hashCode() : 0);
        result = 31 * result + (merchantDetails != null ? merchantDetails.hashCode() : 0);
        result = 31 * result + (processingOptions != null ? processingOptions.hashCode() : 0);
        result = 31 * result + (whitelistReaders != null ? whitelistReaders.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Nested values print through their own toString, so the output is only as readable as
        // those DTOs make it.
        return "LocalConfigurationDto{" +
                "active=" + active +
                ", deprecated=" + deprecated +
                ", merchantDetails=" + merchantDetails +
                ", processingOptions=" + processingOptions +
                ", whitelistReaders=" + whitelistReaders +
                '}';
    }
}
