/*
 * Holds one locally stored configuration as a plain bean that Jackson can fill from JSON: an
 * active token, a list of deprecated tokens, merchant details, processing options and whitelisted
 * readers. The class has no logic beyond getters and setters, so every field can be null and no
 * checks run on what is set. Equality, hash code and string form are built from all five fields
 * together, so two instances are interchangeable only when each field matches.
 */
package io.mpos.shared.offline.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationMerchantDetailsDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationTokenDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistReaderDTO;

import java.util.List;

/**
 * Unknown JSON properties are skipped rather than failing the read, so a payload with extra fields
 * still deserializes and only the five mapped fields are kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalConfigurationDto {
    private BackendConfigurationTokenDTO active;
    private List<BackendConfigurationTokenDTO> deprecated;
    private BackendConfigurationMerchantDetailsDTO merchantDetails;
    private BackendProcessingOptionsDTO processingOptions;
    private List<BackendWhitelistReaderDTO> whitelistReaders;

    /**
     * The public no-argument constructor lets Jackson create an empty instance and then fill it
     * through the setters.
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

    public List<BackendWhitelistReaderDTO> getWhitelistReaders() {
        return whitelistReaders;
    }

    public void setWhitelistReaders(List<BackendWhitelistReaderDTO> whitelistReaders) {
        this.whitelistReaders = whitelistReaders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalConfigurationDto that = (LocalConfigurationDto) o;

        // Each field is compared null-safely: two nulls match, while a null on one side and a
        // value on the other do not. The lists use List.equals, so the same tokens in a different
        // order make the objects unequal.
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
        // The standard 31-multiplier combination over the same five fields used by equals, with 0
        // for a null field, keeps the hash code consistent with equals; an instance with every
        // field null hashes to 0.
        int result = active != null ? active.hashCode() : 0;
        result = 31 * result + (deprecated != null ? deprecated.hashCode() : 0);
        result = 31 * result + (merchantDetails != null ? merchantDetails.hashCode() : 0);
        result = 31 * result + (processingOptions != null ? processingOptions.hashCode() : 0);
        result = 31 * result + (whitelistReaders != null ? whitelistReaders.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints all fields by their own toString, so the output is only as readable as those DTOs
        // and lists make it.
        return "LocalConfigurationDto{" +
                "active=" + active +
                ", deprecated=" + deprecated +
                ", merchantDetails=" + merchantDetails +
                ", processingOptions=" + processingOptions +
                ", whitelistReaders=" + whitelistReaders +
                '}';
    }
}
