/*
 * Checks a parsed configuration file before the pay server starts, reporting only the first
 * problem found as an error inside a Result. validateSetupConfiguration checks server endpoints
 * first and stops on failure, then runs the device checks. Those log idle-text notes, then check
 * the fields each comlink needs, then look for duplicate identifiers, returning early at the first
 * error. Every error is built by getError from a message and a ConfigFileError code, and the
 * static logger is the only state shared between calls.
 */
package io.sydatra.payserver.server.service.setup.parser.validator;

import com.google.common.base.Strings;

import io.sydatra.payserver.bridge.model.server.DeviceComlink;
import io.sydatra.payserver.server.service.setup.parser.PayServerError;
import io.sydatra.payserver.server.service.setup.parser.RawConfigFile;
import io.sydatra.payserver.server.service.setup.parser.RawDeviceConfig;
import io.sydatra.payserver.server.service.setup.parser.RawServerConfig;
import io.sydatra.payserver.server.service.setup.parser.Result;
import io.sydatra.payserver.server.service.setup.parser.model.ConfigFileError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates pay server configuration.
 */
public class PayServerConfigurationValidator {

    private static final Logger logger = LoggerFactory.getLogger(PayServerConfigurationValidator.class);

    /**
     * A freshly built Result with no error set is returned when every check passes; otherwise the
     * error of the first failing stage is copied into a new Result.
     */
    public Result<Void> validateSetupConfiguration(RawConfigFile rawConfigFile) {
        Result<Void> result = new Result<>();

        // Server checks run first, so a file missing both endpoints and valid devices reports only
        // the endpoint problem.
        Result<Void> serverConfigsResult = validateServerConfigs(rawConfigFile.getRawServerConfigs());
        if (serverConfigsResult.getError().isPresent()) {
            result = new Result<>(serverConfigsResult.getError().get());
            return result;
        }

        Result<Void> deviceConfigsResult = validateDeviceConfigs(rawConfigFile.getRawDeviceConfigs());
        if (deviceConfigsResult.getError().isPresent()) {
            result = new Result<>(deviceConfigsResult.getError().get());
            return result;
        }
        return result;
    }

    private Result<Void> validateServerConfigs(List<RawServerConfig> rawServerConfigs) {
        Result<Void> serverConfigsResult = new Result<>();
        // Emptiness is the only server rule; the contents of the endpoint entries are not
        // inspected here.
        if (rawServerConfigs.isEmpty()) {
            PayServerError<ConfigFileError> configFileError =
                    new PayServerError<>("Configuration has no server endpoints configured. " +
                            "You must add at least one endpoint to start the server.", ConfigFileError.SERVER_ENDPOINT_MISSING);
            serverConfigsResult = new Result<>();
            serverConfigsResult.setError(configFileError);
        }

        return serverConfigsResult;
    }

    private Result<Void> validateDeviceConfigs(List<RawDeviceConfig> rawDeviceConfigs) {
        Result<Void> result;

        // An empty device list only logs a warning and does not fail; the later checks then loop
        // over nothing and pass.
        if (rawDeviceConfigs.isEmpty()) {
            logger.warn("There are no devices configured. " +
                    "Please make sure to add at least one device in order to accept new payments.");
        }

        rawDeviceConfigs.forEach(rawDeviceConfig -> {
            // A device without idle texts is skipped, so the stream is never built on a null list.
            if (rawDeviceConfig.getIdleText() != null) {

                // Long idle texts are only reported at info level and never fail validation; a
                // 25-character text logs its length as (25).
                rawDeviceConfig.getIdleText().stream()
                        .filter(idleText -> idleText.length() > 20)
                        .forEach(idleText -> logger.info("Idle text message '" + idleText
                                + "' has more than 20 characters (" + idleText.length() + ")"));
            }
        });

        // Comlink fields are checked before identifiers, so a device with a missing port is
        // reported even when duplicate identifiers also exist.
        result = validateDeviceConfigByComlink(rawDeviceConfigs);
        if (result.getError().isPresent()) {
            return result;
        }

        result = validateDeviceConfigByIdentifiers(rawDeviceConfigs);

        return result;
    }

    private Result<Void> validateDeviceConfigByIdentifiers(List<RawDeviceConfig> rawDeviceConfigs) {
        Result<Void> result = new Result<>();
        // Maps each identifier seen so far to its device; because HashMap accepts a null key, two
        // devices with null identifiers also count as duplicates.
        Map<String, RawDeviceConfig> idToYamlConfigMap = new HashMap<>();
        for (RawDeviceConfig rawDeviceConfig : rawDeviceConfigs) {
            if (idToYamlConfigMap.containsKey(rawDeviceConfig.getIdentifier())) {
                // The message prints both conflicting devices, the earlier one first, and the
                // break means only the first duplicate pair is reported.
                result = getError("There are two devices with the same identifier:\n" +
                                idToYamlConfigMap.get(rawDeviceConfig.getIdentifier()) + "\n" +  rawDeviceConfig,
                        ConfigFileError.DEVICE_INVALID);
                break;
            }
            idToYamlConfigMap.put(rawDeviceConfig.getIdentifier(), rawDeviceConfig);
        }
        return result;
    }

    private Result<Void> validateDeviceConfigByComlink(List<RawDeviceConfig> rawDeviceConfigs) {
        Result<Void> result = new Result<>();
        for (RawDeviceConfig rawDeviceConfig : rawDeviceConfigs) {
            final DeviceComlink communication = rawDeviceConfig.getComlink();

            // Bluetooth and USB need a port, and WiFi needs a remote and a port; any other comlink
            // value passes with no field checks.
            if (rawDeviceConfig.getComlink().equals(DeviceComlink.BLUETOOTH)) {
                // Strings.isNullOrEmpty treats both null and an empty string as missing, while a
                // value made only of spaces passes.
                if (Strings.isNullOrEmpty(rawDeviceConfig.getPort())) {
                    result = getError("The device with identifier '" + rawDeviceConfig.getIdentifier() + "' and " +
                                    "name '" + rawDeviceConfig.getName() + "' has no 'port' configured.",
                            ConfigFileError.DEVICE_INVALID);
                    return result;
                }
            } else if (communication.equals(DeviceComlink.USB)) {
                if (Strings.isNullOrEmpty(rawDeviceConfig.getPort())) {
                    result = getError("The device with identifier '" + rawDeviceConfig.getIdentifier() + "' and " +
                                    "name '" + rawDeviceConfig.getName() + "' has no 'port' configured.",
                            ConfigFileError.DEVICE_INVALID);
                    return result;
                }
            } else if (communication.equals(DeviceComlink.WIFI)) {
                // Remote is checked before port, so a WiFi device missing both reports only the
                // missing 'remote'.
                if (Strings.isNullOrEmpty(rawDeviceConfig.getRemote())) {
                    result = getError("The device with identifier '" + rawDeviceConfig.getIdentifier() + "' and " +
                                    "name '" + rawDeviceConfig.getName() + "' has no 'remote' configured.",
                            ConfigFileError.DEVICE_INVALID);
                    return result;
                }

                if (Strings.isNullOrEmpty(rawDeviceConfig.getPort())) {
                    result = getError("The device with identifier '" + rawDeviceConfig.getIdentifier() + "' and " +
                                    "name '" + rawDeviceConfig.getName() + "' has no 'port' configured.",
                            ConfigFileError.DEVICE_INVALID);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Wraps the message and code in a PayServerError and returns it as the error of a new Result.
     */
    private Result<Void> getError(String message, ConfigFileError errorCode) {
        PayServerError<ConfigFileError> error = new PayServerError<>(message, errorCode);
        return new Result<>(error);
    }
}
