/*
 * Converts an in-memory Configuration into a LocalConfigurationDto built from the backend's DTO
 * types, turning enum keys and values into strings and hash hex strings into Base64.
 * createConfigurationDto is the single public entry point. It hands each section (tokens, merchant
 * details, whitelisted readers, processing options) to a private builder and leaves that section
 * unset when its source is null. Enum-to-string conversion goes through the injected
 * DTOConversionHelper or through serializer singletons. Any map key that converts to null is
 * dropped from the output. The only shared state is the final helper field, so one instance can
 * convert many configurations.
 */
package io.mpos.shared.offline;

import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationMerchantDetailsDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendConfigurationTokenDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryFileDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistReaderDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistReaderDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistReaderRequiredEntitiesDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.AccessoryTypeSerializer;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.PaymentDetailsSourceSerializer;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.ProcessingOptionsSerializers;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.WhitelistAccessorySerializers;
import io.mpos.shared.provider.ProcessingOptions;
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
	 * Used for every PaymentDetailsScheme key (processing-option schemes, terminal ids, acquirer
	 * ids). A null result from it means the entry is skipped.
	 */
	private final DTOConversionHelper dtoConversionHelper;

	public ConfigurationToConfigurationDtoConverter(DTOConversionHelper dtoConversionHelper) {
		this.dtoConversionHelper = dtoConversionHelper;
	}

	/**
	 * Builds a fresh DTO per call and fills only the sections whose source data exists. Deprecated
	 * tokens and whitelist readers are also skipped when their collection is empty, so an empty
	 * list in the input leaves the DTO field unset rather than set to an empty list.
	 */
	public LocalConfigurationDto createConfigurationDto(Configuration configuration) {
		LocalConfigurationDto configurationDto = new LocalConfigurationDto();

		if (configuration.getActiveToken() != null) {
			configurationDto.setActive(createBackendConfigurationTokenDtoFromConfigurationToken(configuration.getActiveToken()));
		}

		List<ConfigurationToken> deprecatedTokens = configuration.getDeprecatedTokens();
		if(deprecatedTokens != null && deprecatedTokens.size() > 0) {
			List<BackendConfigurationTokenDTO> dtos = new ArrayList<>();
			// Output order matches the input list. Each token becomes a DTO carrying only its
			// identifier.
			for (ConfigurationToken token : deprecatedTokens) {
				dtos.add(createBackendConfigurationTokenDtoFromConfigurationToken(token));
			}
			configurationDto.setDeprecated(dtos);
		}

		MerchantDetails merchantDetails = configuration.getMerchantDetails();
		if(merchantDetails != null) {
			configurationDto.setMerchantDetails(createMerchantDetailsDto(merchantDetails));
		}

		Set<WhitelistAccessory> readers = configuration.getWhitelistAccessories();
		if(readers != null && readers.size() != 0) {
			List<BackendWhitelistReaderDTO> readerDtos = new ArrayList<>();
			// The reader list follows the iteration order of the Set returned by the
			// configuration, one DTO per accessory.
			for (WhitelistAccessory accessory : readers) {
				readerDtos.add(createWhitelistReaderDto(accessory));
			}
			configurationDto.setWhitelistReaders(readerDtos);
		}

		ProcessingOptionsContainer processingOptionsContainer = configuration.getProcessingOptionsContainer();
		if(processingOptionsContainer != null) {
			configurationDto.setProcessingOptions(createProcessingOptionsDto(processingOptionsContainer));
		}

		return configurationDto;
	}

	/**
	 * Builds three parts, each only when its container getter is non-null: defaults (per source),
	 * schemes (per scheme, then per source) and features. A non-null behaviors collection produces
	 * only an empty list.
	 */
	private BackendProcessingOptionsDTO createProcessingOptionsDto(ProcessingOptionsContainer container) {
		BackendProcessingOptionsDTO dto = new BackendProcessingOptionsDTO();

		Map<PaymentDetailsSource, ProcessingOptions> sourceOptions = container.getSourceOptions();
		if (sourceOptions != null) {
			dto.setDefaults(createBackendProcessingOptionsMapDto(sourceOptions));
		}

		Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>> schemeSourceOptions = container.getSchemeSourceOptions();
		if (schemeSourceOptions != null) {
			// Outer key is the scheme string and inner key is the source string. Both levels reuse
			// createBackendProcessingOptionsMapDto, so defaults and per-scheme options share one
			// shape.
			Map<String, Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> schemes = new HashMap<>();
			for (Map.Entry<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>> entry : schemeSourceOptions.entrySet()) {
				String schemeString = dtoConversionHelper.createPaymentDetailsSchemeString(entry.getKey());
				// Schemes the helper cannot name are left out entirely, along with all of their
				// per-source options.
				if (schemeString != null) {
					schemes.put(schemeString, createBackendProcessingOptionsMapDto(entry.getValue()));
				}
			}
			dto.setSchemes(schemes);
		}

		// EnumSet iterates in the enum's declaration order, so the resulting feature list has a
		// stable order.
		EnumSet<ProcessingOptions.Feature> features = container.getFeatures();
		if (features != null) {
			List<String> featureList = new ArrayList<>();
			for (ProcessingOptions.Feature feature : features) {
				String featureString = ProcessingOptionsSerializers.getFeatureSerializer().serialize(feature);
				if (feature != null) {
					featureList.add(featureString);
				}
			}
			dto.setFeatures(featureList);
		}

		// behaviors are not serialized, only an empty list is written
		if (container.getBehaviors() != null) {
			dto.setBehavior(new ArrayList<>());
		}

		return dto;
	}

	/**
	 * Keys are source strings from PaymentDetailsSourceSerializer. Sources that serialize to null
	 * are omitted, and if two sources produce the same string, the one iterated later replaces the
	 * earlier entry.
	 */
	private Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> createBackendProcessingOptionsMapDto(Map<PaymentDetailsSource, ProcessingOptions> source) {
		Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> map = new HashMap<>();

		for (Map.Entry<PaymentDetailsSource, ProcessingOptions> entry : source.entrySet()) {
			String key = PaymentDetailsSourceSerializer.getInstance().serialize(entry.getKey());
			if (key != null) {
				map.put(key, createBackendProcessingOptionsSchemeDto(entry.getValue()));
			}
		}

		return map;
	}

	/**
	 * Every scheme DTO gets a fallback object, even when the fallback fields hold no value. The
	 * main status and the fallback status go through the same status serializer.
	 */
	private BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO createBackendProcessingOptionsSchemeDto(ProcessingOptions processingOptions) {
		BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO scheme = new BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO();
		scheme.setStatus(ProcessingOptionsSerializers.getStatusSerializer().serialize(processingOptions.getStatus()));
		scheme.setCvm(ProcessingOptionsSerializers.getCVMSerializer().serialize(processingOptions.getCvm()));
		// The limit and the co-branding flag are copied as they are, with no conversion.
		scheme.setNoCvmLimit(processingOptions.getNoCvmLimit());
		scheme.setIsCoBrandingSupported(processingOptions.isCoBrandingSupported());

		BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeFallbackDTO fallback = new BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeFallbackDTO();
		fallback.setStatus(ProcessingOptionsSerializers.getStatusSerializer().serialize(processingOptions.getFallbackStatus()));
		fallback.setRequiredRetries(processingOptions.getFallbackRequiredRetries());
		scheme.setFallback(fallback);

		return scheme;
	}

	/**
	 * Identifier, model and status are always set. Each detail field below is set only when its
	 * source value is non-null, so absent data stays unset in the DTO.
	 */
	private BackendWhitelistReaderDTO createWhitelistReaderDto(WhitelistAccessory accessory) {
		BackendWhitelistReaderDTO dto = new BackendWhitelistReaderDTO();

		dto.setIdentifier(accessory.getIdentifier());
		dto.setModel(AccessoryTypeSerializer.getInstance().serialize(accessory.getType()));
		dto.setStatus(accessory.getStatus());

		BackendWhitelistReaderDetailsDTO details = new BackendWhitelistReaderDetailsDTO();
		details.setSerialNo(accessory.getSerialNumber());

		if(accessory.getTransactionCounter() != null) {
			// The counter is stored as its decimal string form, for example 42 becomes "42".
			details.setTransactionCounter(accessory.getTransactionCounter().toString());
		}

		// A requirement block needs both the required file list and the reader's current version.
		// If either is missing, the whole block is omitted.
		if(accessory.getRequiredSoftware() != null && accessory.getSoftwareVersion() != null) {
			details.setRequiredSoftware(createWhitelistReaderRequirementEntitiesDto(accessory.getSoftwareVersion(), accessory.getRequiredSoftware()));
		}

		if(accessory.getRequiredFirmware() != null && accessory.getFirmwareVersion() != null) {
			details.setRequiredFirmware(createWhitelistReaderRequirementEntitiesDto(accessory.getFirmwareVersion(), accessory.getRequiredFirmware()));
		}

		if(accessory.getRequiredConfiguration() != null && accessory.getConfigurationVersion() != null) {
			details.setRequiredConfiguration(createWhitelistReaderRequirementEntitiesDto(accessory.getConfigurationVersion(), accessory.getRequiredConfiguration()));
		}

		if(accessory.getEncryptionStatus() != null) {
			// Encryption status is stored as its serialized string form.
			details.setEncryptionStatus(WhitelistAccessorySerializers.getEncryptionStatusSerializer().serialize(accessory.getEncryptionStatus()));
		}

		if(accessory.getRequiredEncryption() != null) {
			details.setRequiredEncryption(createRequiredEncryptions(accessory.getRequiredEncryption()));
		}

		if(accessory.getTerminalIds() != null) {
			// Terminal ids are re-keyed from scheme enums to scheme strings.
			details.setTerminalIds(createTerminalIds(accessory.getTerminalIds()));
		}

		dto.setDetails(details);

		return dto;
	}

	/**
	 * Entries whose scheme has no string form are dropped. A null terminal id value is still
	 * copied.
	 */
	private Map<String,String> createTerminalIds(Map<PaymentDetailsScheme, String> terminalIds) {
		Map<String, String> paymentDetailsTerminalIds = new HashMap<>();

		for (Map.Entry<PaymentDetailsScheme, String> entry : terminalIds.entrySet()) {
			String schemeString = dtoConversionHelper.createPaymentDetailsSchemeString(entry.getKey());
			String terminalId = entry.getValue();
			if (schemeString != null) {
				paymentDetailsTerminalIds.put(schemeString, terminalId);
			}
		}

		return paymentDetailsTerminalIds;
	}

	/**
	 * Stores each constant's enum name() rather than a serializer's string. Order follows EnumSet
	 * declaration order.
	 */
	private List<String> createRequiredEncryptions(EnumSet<WhitelistAccessory.RequiredEncryption> requiredEncryption) {
		List<String> requiredEncyptionStrings = new ArrayList<>();

		for(WhitelistAccessory.RequiredEncryption enc : requiredEncryption) {
			requiredEncyptionStrings.add(enc.name());
		}

		return requiredEncyptionStrings;
	}

	/**
	 * Packs the reader's current version together with a map of required files keyed by
	 * requirement name. The caller guarantees files is non-null.
	 */
	private BackendWhitelistReaderRequiredEntitiesDTO createWhitelistReaderRequirementEntitiesDto(String version, List<WhitelistAccessoryRequirement> files) {
		BackendWhitelistReaderRequiredEntitiesDTO dto = new BackendWhitelistReaderRequiredEntitiesDTO();

		dto.setVersion(version);
		Map<String,BackendAccessoryFileDTO> dtoFiles = new HashMap<>();
		for(WhitelistAccessoryRequirement r: files) {
			// If two requirements share a name, the later one in the list overwrites the earlier
			// map entry.
			String key = r.getName();
			BackendAccessoryFileDTO file = new BackendAccessoryFileDTO();
			file.setVersion(r.getVersion());
			// The hash is held as a hex string and written as Base64 of its bytes. For example,
			// "00ff" gives bytes 0x00 0xFF, which gives "AP8=".
			if(r.getMd5() != null) {
				file.setMd5(Helper.encodeBase64(ByteHelper.fromHexString(r.getMd5())));
			}
			if(r.getSha256() != null) {
				file.setSha256(Helper.encodeBase64(ByteHelper.fromHexString(r.getSha256())));
			}
			if(r.getData() != null) {
				// Data and signature are already raw bytes, so they are Base64-encoded directly
				// without hex decoding.
				file.setData(Helper.encodeBase64(r.getData()));
			}
			if(r.getSignature() != null) {
				file.setSignature(Helper.encodeBase64(r.getSignature()));
			}

			dtoFiles.put(key, file);
		}
		dto.setFiles(dtoFiles);

		return dto;
	}



	/**
	 * Returns null for null input. Otherwise it copies the merchant text fields one-to-one and
	 * converts the acquirer id map.
	 */
	private BackendConfigurationMerchantDetailsDTO createMerchantDetailsDto(MerchantDetails merchantDetails) {
		if (merchantDetails == null) {
			return null;
		}

		BackendConfigurationMerchantDetailsDTO detailsDto = new BackendConfigurationMerchantDetailsDTO();

		detailsDto.setPublicName(merchantDetails.getPublicName());
		detailsDto.setAddress(merchantDetails.getAddress());
		detailsDto.setZip(merchantDetails.getZip());
		detailsDto.setCity(merchantDetails.getCity());
		detailsDto.setCountry(merchantDetails.getCountry());
		detailsDto.setContact(merchantDetails.getContact());
		detailsDto.setAdditionalInformation(merchantDetails.getAdditionalInformation());
		// A null acquirer map stays null in the DTO instead of becoming an empty map.
		detailsDto.setAcquirerIds(createMerchantAcquirerIds(merchantDetails.getAcquirerIdentifiers()));

		return detailsDto;
	}

	/**
	 * Same re-keying as terminal ids: schemes the helper cannot name are dropped, and values are
	 * copied unchanged, nulls included.
	 */
	private Map<String, String> createMerchantAcquirerIds(Map<PaymentDetailsScheme, String> acquirerIdentifiers) {
		if (acquirerIdentifiers == null) {
			return null;
		}

		Map<String, String> acquirerIds = new HashMap<>();

		for (Map.Entry<PaymentDetailsScheme, String> entry : acquirerIdentifiers.entrySet()) {
			String schemeString = dtoConversionHelper.createPaymentDetailsSchemeString(entry.getKey());
			String acquireId = entry.getValue();
			if (schemeString != null) {
				acquirerIds.put(schemeString, acquireId);
			}
		}

		return acquirerIds;
	}

	/**
	 * Only the token identifier is carried over. The DTO's token field holds that identifier.
	 */
	private BackendConfigurationTokenDTO createBackendConfigurationTokenDtoFromConfigurationToken(ConfigurationToken token) {
		BackendConfigurationTokenDTO tokenDto = new BackendConfigurationTokenDTO();
		tokenDto.setToken(token.getIdentifier());
		return tokenDto;
	}

}
