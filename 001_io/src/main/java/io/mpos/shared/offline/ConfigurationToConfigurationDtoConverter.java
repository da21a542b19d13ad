/*
 * Turns an in-memory Configuration into a LocalConfigurationDto, the reverse of
 * ConfigurationDtoToConfigurationConverter. createConfigurationDto walks the configuration part by
 * part: tokens, merchant details, whitelisted readers, then processing options. It leaves a DTO
 * field unset whenever the source part is null, and for deprecated tokens and whitelist readers
 * also when it is empty. Each part goes to a private builder that turns enum keys and values into
 * strings through the shared DTOConversionHelper and drops any entry the helper maps to null.
 * Checksums, file data and signatures are written as Base64 text.
 */
package io.mpos.shared.offline;

import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationMerchantDetailsDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationTokenDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryFileDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderRequiredEntitiesDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationToConfigurationDtoConverter {
    /**
     * Used for every enum-to-string conversion below; the same helper type does the reverse
     * mapping when the DTO is read back.
     */
    private final DTOConversionHelper dtoConversionHelper;

    public ConfigurationToConfigurationDtoConverter(final DTOConversionHelper dtoConversionHelper) {
        this.dtoConversionHelper = dtoConversionHelper;
    }

    /**
     * The configuration must not be null. Each section is set only when present, so a DTO built
     * from an empty configuration has no fields filled by this method.
     */
    public LocalConfigurationDto createConfigurationDto(final Configuration configuration) {
        final LocalConfigurationDto dto = new LocalConfigurationDto();

        if(configuration.getActiveToken() != null) {
            dto.setActive(createBackendConfigurationTokenDtoFromConfigurationToken(configuration.getActiveToken()));
        }

        // Deprecated token
        final List<ConfigurationToken> deprecatedTokens = configuration.getDeprecatedTokens();
        // An empty deprecated list is treated like a missing one and left unset rather than stored
        // as an empty list.
        if(deprecatedTokens != null && deprecatedTokens.size() > 0) {
            final List<BackendConfigurationTokenDTO> deprecatedTokensDto = new ArrayList<>();
            for (final ConfigurationToken deprecatedToken : deprecatedTokens) {
                deprecatedTokensDto.add(createBackendConfigurationTokenDtoFromConfigurationToken(deprecatedToken));
            }
            dto.setDeprecated(deprecatedTokensDto);
        }

        // Merchant details
        final MerchantDetails merchantDetails = configuration.getMerchantDetails();
        if(merchantDetails != null) {
            dto.setMerchantDetails(createMerchantDetailsDto(merchantDetails));
        }

        // Whitelist readers
        final Set<WhitelistAccessory> whitelistAccessories = configuration.getWhitelistAccessories();
        // The reader list follows the iteration order of whatever Set the configuration returns;
        // an empty set leaves the field unset.
        if(whitelistAccessories != null && whitelistAccessories.size() != 0) {
            final List<BackendWhiteListReaderDTO> whitelistReadersDto = new ArrayList<>();
            for (final WhitelistAccessory whitelistAccessory : whitelistAccessories) {
                whitelistReadersDto.add(createWhitelistReaderDto(whitelistAccessory));
            }
            dto.setWhitelistReaders(whitelistReadersDto);
        }

        // Processing options
        final ProcessingOptionsContainer processingOptionsContainer = configuration.getProcessingOptionsContainer();
        if(processingOptionsContainer != null) {
            dto.setProcessingOptions(createProcessingOptionsDto(processingOptionsContainer));
        }

        return dto;
    }

    /**
     * Each of the four parts is converted only when its container getter returns non-null; a null
     * part leaves the matching DTO field unset rather than empty.
     */
    private BackendProcessingOptionsDTO createProcessingOptionsDto(final ProcessingOptionsContainer processingOptionsContainer) {
        final BackendProcessingOptionsDTO dto = new BackendProcessingOptionsDTO();

        final Map<PaymentDetailsSource, ProcessingOption> sourceOptions = processingOptionsContainer.getSourceOptions();
        if(sourceOptions != null) {
            dto.setDefaults(createBackendProcessingOptionsMapDto(sourceOptions));
        }

        final Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOption>> schemeSourceOptions = processingOptionsContainer.getSchemeSourceOptions();
        if(schemeSourceOptions != null) {
            // Two-level map: the outer key is the scheme string and the inner key the source
            // string, both produced by the helper; a scheme that maps to null drops its whole
            // inner map.
            final Map<String, Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> schemeMap = new HashMap<>();
            for (final Map.Entry<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOption>> entry : schemeSourceOptions.entrySet()) {
                final String scheme = dtoConversionHelper.createPaymentDetailsSchemeString(entry.getKey());
                if(scheme != null) {
                    schemeMap.put(scheme, createBackendProcessingOptionsMapDto(entry.getValue()));
                }
            }
            dto.setSchemes(schemeMap);
        }

        final EnumSet<ProcessingOption.Feature> features = processingOptionsContainer.getFeatures();
        if(features != null) {
            final List<String> featuresList = new ArrayList<>();
            for (final ProcessingOption.Feature feature : features) {
                // Features the helper cannot name are dropped, so the list may be shorter than the
                // set; a non-null empty set still yields an empty list.
                final String featureString = dtoConversionHelper.createProcessingOptionsFeatureString(feature);
                if(featureString != null) {
                    featuresList.add(featureString);
                }
            }
            dto.setFeatures(featuresList);
        }

        final EnumSet<?> accessoryBehaviors = processingOptionsContainer.getAccessoryBehaviors();
        if(accessoryBehaviors != null) {
            // Accessory behaviors are not converted; an empty list is sent
            dto.setBehavior(new ArrayList<String>());
        }

        return dto;
    }

    /**
     * Shared by the defaults map and each per-scheme map; sources the helper maps to null are
     * skipped, and the source map itself must not be null.
     */
    private Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> createBackendProcessingOptionsMapDto(final Map<PaymentDetailsSource, ProcessingOption> sourceOptions) {
        final Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> schemeMap = new HashMap<>();

        for (final Map.Entry<PaymentDetailsSource, ProcessingOption> entry : sourceOptions.entrySet()) {
            final String source = dtoConversionHelper.createPaymentDetailsSourceString(entry.getKey());
            if(source != null) {
                schemeMap.put(source, createBackendProcessingOptionsSchemeDto(entry.getValue()));
            }
        }

        return schemeMap;
    }

    /**
     * Field names differ between the two models: state becomes status, amount becomes noCvmLimit,
     * defaultState becomes the fallback status and limit becomes the fallback requiredRetries. The
     * option must not be null, and a fallback object is attached to every converted option.
     */
    private BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO createBackendProcessingOptionsSchemeDto(final ProcessingOption processingOption) {
        final BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO dto = new BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO();

        dto.setStatus(dtoConversionHelper.createProcessingOptionsStatusString(processingOption.getState()));

        dto.setCvm(dtoConversionHelper.createProcessingOptionsCVMString(processingOption.getCvm()));

        dto.setNoCvmLimit(processingOption.getAmount());

        final BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeFallbackDTO fallbackDTO = new BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeFallbackDTO();
        fallbackDTO.setStatus(dtoConversionHelper.createProcessingOptionsStatusString(processingOption.getDefaultState()));
        fallbackDTO.setRequiredRetries(processingOption.getLimit());
        dto.setFallback(fallbackDTO);

        return dto;
    }

    /**
     * Identifier, model and status always go into the reader DTO; the details object is always
     * created and attached, but each optional detail is filled only when its source value is
     * present.
     */
    private BackendWhiteListReaderDTO createWhitelistReaderDto(final WhitelistAccessory whitelistAccessory) {
        final BackendWhiteListReaderDTO dto = new BackendWhiteListReaderDTO();
        dto.setIdentifier(whitelistAccessory.getIdentifier());
        dto.setModel(dtoConversionHelper.createAccessoryTypeString(whitelistAccessory.getType()));
        dto.setStatus(whitelistAccessory.getStatus());

        final BackendWhiteListReaderDetailsDTO detailsDTO = new BackendWhiteListReaderDetailsDTO();
        detailsDTO.setSerialNo(whitelistAccessory.getSerialNumber());

        // The counter is stored through its toString form; a null counter leaves the field unset.
        if(whitelistAccessory.getTransactionCounter() != null) {
            detailsDTO.setTransactionCounter(whitelistAccessory.getTransactionCounter().toString());
        }

        // The converted requirement entities are stored in the details
        if(whitelistAccessory.getRequiredSoftware() != null && whitelistAccessory.getSoftwareVersion() != null) {
            // Both the requirement list and its version must be present; if either is null nothing
            // is written for software, and the same rule holds for firmware and configuration
            // below.
            detailsDTO.setRequiredSoftware(createWhiteListReaderRequirementEntitiesDto(whitelistAccessory.getSoftwareVersion(), whitelistAccessory.getRequiredSoftware()));
        }

        if(whitelistAccessory.getRequiredFirmware() != null && whitelistAccessory.getFirmwareVersion() != null) {
            detailsDTO.setRequiredFirmware(createWhiteListReaderRequirementEntitiesDto(whitelistAccessory.getFirmwareVersion(), whitelistAccessory.getRequiredFirmware()));
        }

        if(whitelistAccessory.getRequiredConfiguration() != null && whitelistAccessory.getConfigurationVersion() != null) {
            detailsDTO.setRequiredConfiguration(createWhiteListReaderRequirementEntitiesDto(whitelistAccessory.getConfigurationVersion(), whitelistAccessory.getRequiredConfiguration()));
        }

        if(whitelistAccessory.getEncryptionStatus() != null) {
            // Encryption status goes through the helper like other enums, while required
            // encryptions below use the enum constant names directly.
            detailsDTO.setEncryptionStatus(dtoConversionHelper.createEncryptionStatusString(whitelistAccessory.getEncryptionStatus()));
        }

        if(whitelistAccessory.getRequiredEncryption() != null) {
            detailsDTO.setRequiredEncryption(createRequiredEncryptions(whitelistAccessory.getRequiredEncryption()));
        }

        if(whitelistAccessory.getTerminalIds() != null) {
            detailsDTO.setTerminalIds(createTerminalIds(whitelistAccessory.getTerminalIds()));
        }

        dto.setDetails(detailsDTO);

        return dto;
    }

    /**
     * Mirrors createMerchantAcquirerIds, but the input is non-null here because the caller checks
     * it; schemes the helper cannot name are dropped and null ids are kept as null values.
     */
    private Map<String, String> createTerminalIds(final Map<PaymentDetailsScheme, String> terminalIds) {
        final Map<String, String> result = new HashMap<>();

        for (final Map.Entry<PaymentDetailsScheme, String> entry : terminalIds.entrySet()) {
            final String key = dtoConversionHelper.createPaymentDetailsSchemeString(entry.getKey());
            final String value = entry.getValue();
            if(key != null) {
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Writes each constant's name() in EnumSet order, which is the enum declaration order; the
     * strings therefore depend on the Java constant names, not on the helper.
     */
    private List<String> createRequiredEncryptions(final EnumSet<WhitelistAccessory.RequiredEncryption> requiredEncryption) {
        final List<String> result = new ArrayList<>();

        for (final WhitelistAccessory.RequiredEncryption requiredEncryptionEntry : requiredEncryption) {
            result.add(requiredEncryptionEntry.name());
        }

        return result;
    }

    /**
     * Builds one files map per requirement kind, keyed by requirement name; when two requirements
     * share a name, the later one in the list replaces the earlier. The list must not be null.
     */
    private BackendWhiteListReaderRequiredEntitiesDTO createWhiteListReaderRequirementEntitiesDto(final String version, final List<WhitelistAccessoryRequirement> requirements) {
        final BackendWhiteListReaderRequiredEntitiesDTO dto = new BackendWhiteListReaderRequiredEntitiesDTO();
        dto.setVersion(version);

        final Map<String, BackendAccessoryFileDTO> stringBackendAccessoryFileDTOMap = new HashMap<>();
        for (final WhitelistAccessoryRequirement requirement : requirements) {
            final String key = requirement.getName();

            final BackendAccessoryFileDTO accessoryFileDTO = new BackendAccessoryFileDTO();
            accessoryFileDTO.setVersion(requirement.getVersion());

            if(requirement.getMd5() != null) {
                // The md5 and sha256 values are held as hex text, so they are first decoded to
                // bytes and then Base64 encoded; for example hex "0a0b" becomes bytes 0x0A 0x0B
                // and then "Cgs=". Data and signature are passed to encodeBase64 without hex
                // decoding.
                accessoryFileDTO.setMd5(Helper.encodeBase64(ByteHelper.fromHexString(requirement.getMd5())));
            }

            if(requirement.getSha256() != null) {
                accessoryFileDTO.setSha256(Helper.encodeBase64(ByteHelper.fromHexString(requirement.getSha256())));
            }

            if(requirement.getData() != null) {
                accessoryFileDTO.setData(Helper.encodeBase64(requirement.getData()));
            }

            if(requirement.getSignature() != null) {
                accessoryFileDTO.setSignature(Helper.encodeBase64(requirement.getSignature()));
            }

            stringBackendAccessoryFileDTOMap.put(key, accessoryFileDTO);
        }

        dto.setFiles(stringBackendAccessoryFileDTOMap);

        return dto;
    }

    /**
     * Copies the text fields one to one; only the acquirer ids need key conversion.
     */
    private BackendConfigurationMerchantDetailsDTO createMerchantDetailsDto(final MerchantDetails merchantDetails) {
        if (merchantDetails == null) {
            return null;
        }

        final BackendConfigurationMerchantDetailsDTO dto = new BackendConfigurationMerchantDetailsDTO();
        dto.setPublicName(merchantDetails.getPublicName());
        dto.setAddress(merchantDetails.getAddress());
        dto.setZip(merchantDetails.getZip());
        dto.setCity(merchantDetails.getCity());
        dto.setCountry(merchantDetails.getCountry());
        dto.setContact(merchantDetails.getContact());
        dto.setAdditionalInformation(merchantDetails.getAdditionalInformation());
        dto.setAcquirerIds(createMerchantAcquirerIds(merchantDetails.getAcquirerIdentifiers()));

        return dto;
    }

    /**
     * Inverse of createAcquirerIdentifiers in the other converter: a null map stays null, an empty
     * one becomes an empty map, and schemes the helper maps to null are dropped.
     */
    private Map<String, String> createMerchantAcquirerIds(final Map<PaymentDetailsScheme, String> acquirerIdentifiers) {
        if(acquirerIdentifiers == null) {
            return null;
        }

        final Map<String, String> result = new HashMap<>();
        for (final Map.Entry<PaymentDetailsScheme, String> entry : acquirerIdentifiers.entrySet()) {
            final String key = dtoConversionHelper.createPaymentDetailsSchemeString(entry.getKey());
            final String value = entry.getValue();
            if(key != null) {
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Only the identifier is carried over, as the DTO's token string; this is the value the other
     * converter passes back into the ConfigurationToken constructor.
     */
    private BackendConfigurationTokenDTO createBackendConfigurationTokenDtoFromConfigurationToken(final ConfigurationToken configurationToken) {
        final BackendConfigurationTokenDTO dto = new BackendConfigurationTokenDTO();
        dto.setToken(configurationToken.getIdentifier());
        return dto;
    }
}
