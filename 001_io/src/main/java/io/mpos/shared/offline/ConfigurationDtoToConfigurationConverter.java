/*
 * Rebuilds an in-memory OfflineConfiguration from a LocalConfigurationDto, the reverse of the
 * mapping in ConfigurationToConfigurationDtoConverter. createConfiguration fills the whitelist and
 * processing options through the shared DTOConversionHelper. It converts merchant details and
 * tokens with this class's own public methods. Each of those methods answers a null input with
 * null, so an absent part of the DTO leaves the matching configuration value null.
 */
package io.mpos.shared.offline;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationMerchantDetailsDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationTokenDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.provider.configuration.OfflineConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationDtoToConfigurationConverter {
    /**
     * Maps backend strings to enum values; besides the whitelist and processing options, it also
     * turns acquirer-id keys into schemes.
     */
    private final DTOConversionHelper dtoConversionHelper;

    public ConfigurationDtoToConfigurationConverter(final DTOConversionHelper dtoConversionHelper) {
        this.dtoConversionHelper = dtoConversionHelper;
    }

    /**
     * The dto itself must not be null, since its getters are called without a check; only its
     * parts may be missing.
     */
    public Configuration createConfiguration(final LocalConfigurationDto dto) {
        final AbstractConfiguration configuration = new OfflineConfiguration();

        configuration.setWhitelistAccessories(dtoConversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(dto.getWhitelistReaders()));
        configuration.setProcessingOptionsContainer(dtoConversionHelper.createProcessingOptionsFromProcessingOptionsDTO(dto.getProcessingOptions()));
        configuration.setMerchantDetails(createMerchantDetailsFromDto(dto.getMerchantDetails()));

        configuration.setActiveToken(createActiveConfigurationTokenFromDto(dto.getActive()));
        configuration.setDeprecatedTokens(createDeprecatedConfigurationTokensFromDto(dto.getDeprecated()));

        return configuration;
    }

    public ConfigurationToken createActiveConfigurationTokenFromDto(final BackendConfigurationTokenDTO dto) {
        if(dto == null) {
            return null;
        }
        // The token string is passed straight to the ConfigurationToken constructor; no validation
        // is done here.
        return new ConfigurationToken(dto.getToken());
    }

    /**
     * A null deprecated list stays null, while an empty one becomes an empty ArrayList, so the two
     * cases stay distinct.
     */
    public List<ConfigurationToken> createDeprecatedConfigurationTokensFromDto(final List<BackendConfigurationTokenDTO> list) {
        if(list == null) {
            return null;
        }
        final List<ConfigurationToken> result = new ArrayList<>();
        for (final BackendConfigurationTokenDTO backendConfigurationTokenDTO : list) {
            result.add(new ConfigurationToken(backendConfigurationTokenDTO.getToken()));
        }
        return result;
    }

    /**
     * Copies the address and contact fields one to one; only the acquirer ids need mapping from
     * string keys to schemes.
     */
    public MerchantDetails createMerchantDetailsFromDto(final BackendConfigurationMerchantDetailsDTO dto) {
        if (dto == null) {
            return null;
        }

        final MerchantDetails merchantDetails = new MerchantDetails();
        merchantDetails.setPublicName(dto.getPublicName());
        merchantDetails.setAddress(dto.getAddress());
        merchantDetails.setZip(dto.getZip());
        merchantDetails.setCity(dto.getCity());
        merchantDetails.setCountry(dto.getCountry());
        merchantDetails.setContact(dto.getContact());
        merchantDetails.setAdditionalInformation(dto.getAdditionalInformation());
        merchantDetails.setAcquirerIdentifiers(createAcquirerIdentifiers(dto.getAcquirerIds()));

        return merchantDetails;
    }

    private Map<PaymentDetailsScheme, String> createAcquirerIdentifiers(final Map<String, String> map) {
        if (map == null) {
            return null;
        }

        final Map<PaymentDetailsScheme, String> result = new HashMap<>();
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            // Keys the helper cannot map come back as null and their entries are skipped, so a map
            // with one recognised and one unrecognised scheme key yields a one-entry map.
            final PaymentDetailsScheme scheme = dtoConversionHelper.createPaymentDetailsSchemeFromString(entry.getKey());
            final String acquirerIdentifier = entry.getValue();
            if (scheme != null) {
                result.put(scheme, acquirerIdentifier);
            }
        }
        return result;
    }
}
