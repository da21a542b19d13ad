/*
 * Reads the configuration file from disk and binds it with the ObjectMapper into a RawConfigFile.
 * It then applies defaults through PayServerDefaultsProvider and validates the result. Loading
 * failures travel as a Result holding a PayServerError, and parseConfigurationFile logs the reason
 * and throws ServerSetupException. mapYamlToPayServerConfiguration then turns the raw objects into
 * the PayServerConfiguration that FileConfigLoader copies from.
 */
package io.sydatra.payserver.server.service.setup.parser;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.sydatra.payserver.server.exception.ServerSetupException;
import io.sydatra.payserver.server.service.setup.config.model.DeviceConfig;
import io.sydatra.payserver.server.service.setup.config.model.ServerConfig;
import io.sydatra.payserver.server.service.setup.parser.validator.PayServerConfigurationValidator;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.core.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayServerParser {

    private static final Logger logger = LoggerFactory.getLogger(PayServerParser.class);

    private ObjectMapper objectMapper;
    private PayServerConfigurationValidator payServerConfigurationValidator;
    private PayServerDefaultsProvider payServerDefaultsProvider;

    public PayServerParser(final PayServerConfigurationValidator payServerConfigurationValidator,
                           final ObjectMapper objectMapper,
                           final PayServerDefaultsProvider payServerDefaultsProvider) {
        this.payServerConfigurationValidator = payServerConfigurationValidator;
        this.objectMapper = objectMapper;
        this.payServerDefaultsProvider = payServerDefaultsProvider;
    }

    /**
     * The steps run in a fixed order: read and bind, fill defaults, then validate. As a result the
     * validator sees defaulted values such as generated identifiers and default ports.
     */
    public RawConfigFile parseConfigurationFile(final String configurationFileName) {

        Result<RawConfigFile> yamlConfigFileResult = loadFile(configurationFileName);

        if (yamlConfigFileResult.getError().isPresent()) {
            // logErrorAndThrow never returns, so the later get() calls are reached only after
            // loading and validation succeeded.
            logErrorAndThrow(yamlConfigFileResult.getError().get().getReason());
        }

        Result<Void> validatedServerConfig = payServerConfigurationValidator.validateSetupConfiguration(yamlConfigFileResult.getContent().get());

        if (validatedServerConfig.getError().isPresent()) {
            logErrorAndThrow(validatedServerConfig.getError().get().getReason());
        }

        logger.info("Successfully loaded configuration file!");

        return yamlConfigFileResult.getContent().get();
    }

    private void logErrorAndThrow(final String reason) {
        logger.error(reason);
        throw new ServerSetupException(reason);
    }

    /**
     * Builds one DeviceConfig per raw device and one ServerConfig per raw server, in file order;
     * an empty list yields an empty list. Settings are read through chained getters, which relies
     * on RawConfigFile and Settings initialising them when their keys are absent.
     */
    public PayServerConfiguration mapYamlToPayServerConfiguration(final RawConfigFile rawConfigFile) {

        PayServerConfiguration payServerConfiguration = new PayServerConfiguration();
        List<DeviceConfig> deviceConfigs = new ArrayList<>();
        List<ServerConfig> serverConfigs = new ArrayList<>();

        for (RawDeviceConfig rawDeviceConfig : rawConfigFile.getRawDeviceConfigs()) {
            deviceConfigs.add(getDeviceConfig(rawDeviceConfig));
        }

        for (RawServerConfig rawServerConfig : rawConfigFile.getRawServerConfigs()) {
            serverConfigs.add(getServerConfig(rawServerConfig));
        }

        payServerConfiguration.setDeviceConfigs(deviceConfigs);
        payServerConfiguration.setServerConfigs(serverConfigs);
        payServerConfiguration.setEnableSignatureActions(rawConfigFile.getSettings().getTransactionsSettings().isEnableSignatureActions());
        payServerConfiguration.setLocale(rawConfigFile.getSettings().getLocale());
        payServerConfiguration.setLocation(rawConfigFile.getInformation().getLocation());

        return payServerConfiguration;
    }

    private ServerConfig getServerConfig(final RawServerConfig rawServerConfig) {
        ServerConfig serverConfig = new ServerConfig();

        serverConfig.setHost(rawServerConfig.getHost());
        serverConfig.setProtocol(rawServerConfig.getProtocol());
        serverConfig.setTransport(rawServerConfig.getTransport());
        serverConfig.setPort(rawServerConfig.getPort());

        return serverConfig;
    }


    /**
     * Idle text is set only when the list has entries; an empty list leaves the DeviceConfig idle
     * screen text unset.
     */
    private DeviceConfig getDeviceConfig(final RawDeviceConfig rawDeviceConfig) {
        DeviceConfig deviceConfig = new DeviceConfig();

        deviceConfig.setType(rawDeviceConfig.getType());
        deviceConfig.setRemote(rawDeviceConfig.getRemote());
        deviceConfig.setComlink(rawDeviceConfig.getComlink());
        deviceConfig.setIdentifier(rawDeviceConfig.getIdentifier());
        deviceConfig.setName(rawDeviceConfig.getName());
        deviceConfig.setPort(rawDeviceConfig.getPort());
        deviceConfig.setSecondaryPort(rawDeviceConfig.getSecondaryPort());
        deviceConfig.setKeepAlive(rawDeviceConfig.getKeepAlive());

        if (!rawDeviceConfig.getIdleText().isEmpty()) {
            deviceConfig.setIdleScreenText(rawDeviceConfig.getIdleText());
        }

        return deviceConfig;
    }

    /**
     * Turns each failure into a Result instead of throwing. Binding errors report a parse failure,
     * and any other IOException, a missing file included, reports the file as not found.
     */
    private Result<RawConfigFile> loadFile(final String fileName) {
        logger.info("Start loading config file={}", fileName);
        Result<RawConfigFile> yamlConfigFileResult = null;

        try {
            String content = getTextFileContent(fileName);

            logger.info("Raw config file: \n" + content);

            // getBytes() encodes the content with the platform default charset before binding.
            RawConfigFile rawConfigFile = objectMapper.readValue(content.getBytes(), RawConfigFile.class);

            RawConfigFile rawConfigFileWithDefaults = payServerDefaultsProvider.provideDefaults(rawConfigFile);

            yamlConfigFileResult = new Result<>(rawConfigFileWithDefaults);
        } catch (JsonMappingException | JsonParseException jsonException) {
            PayServerError payServerError = new PayServerError(jsonException);
            payServerError.setReason("Unable to parse configuration file (" + fileName + ")");

            yamlConfigFileResult = new Result<>(payServerError);
        } catch (IOException ioException) {
            PayServerError payServerError = new PayServerError(ioException);
            payServerError.setReason("Configuration file (" + fileName + ") was not found");

            yamlConfigFileResult = new Result<>(payServerError);
        }

        return yamlConfigFileResult;
    }

    private String getTextFileContent(final String fileName) throws IOException {
        // try-with-resources closes the reader even when reading fails; FileReader decodes with
        // the platform default charset.
        try (FileReader fileReader = new FileReader(fileName)) {
            return IOUtils.toString(fileReader);
        }
    }


}
