/*
 * Fills in and normalises raw configuration, mutating the lists in place and returning the same
 * objects. For each device it assigns a random UUID when the identifier is missing, makes type and
 * comlink agree when either is MOCK, and caps idle texts at four. For each server endpoint it
 * supplies a localhost host and a per-transport default port. Each change is logged.
 */
package io.sydatra.payserver.server.service.setup.parser;

import com.google.common.base.Strings;

import io.sydatra.payserver.bridge.model.server.DeviceComlink;
import io.sydatra.payserver.bridge.model.server.DeviceType;
import io.sydatra.payserver.bridge.netty.pipeline.Transport;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayServerDefaultsProvider {

    private static final Logger logger = LoggerFactory.getLogger(PayServerDefaultsProvider.class);

    private static final Integer MAX_LENGTH = 4;

    /**
     * Server and device lists are processed independently and written back onto the same
     * RawConfigFile, which is then returned.
     */
    public RawConfigFile provideDefaults(final RawConfigFile rawConfigFile) {

        List<RawServerConfig> rawServerConfigs = getDefaultsForServerConfigs(rawConfigFile.getRawServerConfigs());

        List<RawDeviceConfig> rawDeviceConfigs = getDefaultsForDeviceConfigs(rawConfigFile.getRawDeviceConfigs());

        rawConfigFile.setRawServerConfigs(rawServerConfigs);

        rawConfigFile.setRawDeviceConfigs(rawDeviceConfigs);

        return rawConfigFile;
    }

    public List<RawDeviceConfig> getDefaultsForDeviceConfigs(final List<RawDeviceConfig> rawDeviceConfigs) {
        for (RawDeviceConfig rawDeviceConfig : rawDeviceConfigs) {
            // Generate identifier if it's missing
            if (Strings.isNullOrEmpty(rawDeviceConfig.getIdentifier())) {
                // Null and empty identifiers both count as missing. The UUID is random, so a
                // device without an identifier gets a different one on every start.
                String uuid = generateUUID();
                logger.warn("No identifier was configured for device named '" + rawDeviceConfig.getName() + "' ! Assigning " + uuid + "!");
                rawDeviceConfig.setIdentifier(uuid);
            }

            // Override comlink if device type is mock
            if (rawDeviceConfig.getType().equals(DeviceType.MOCK) &&
                    !rawDeviceConfig.getComlink().equals(DeviceComlink.MOCK)) {
                logger.warn("The device with identifier '" + rawDeviceConfig.getIdentifier() + "' has 'type' set to 'MOCK'. " +
                        "Overriding with configuration for mock mode...");
                // When type is MOCK it wins, so type MOCK with comlink USB becomes MOCK/MOCK.
                rawDeviceConfig.setComlink(DeviceComlink.MOCK);
            // Override type if comlink is mock
            } else if (!rawDeviceConfig.getType().equals(DeviceType.MOCK) &&
                    rawDeviceConfig.getComlink().equals(DeviceComlink.MOCK)) {
                logger.warn("The device with identifier '" + rawDeviceConfig.getIdentifier() + "' has 'comlink' set to 'MOCK'." +
                        " Overriding with configuration for mock mode...");
                // Here comlink MOCK wins instead, so type MIURA with comlink MOCK becomes type
                // MOCK. A null type or comlink throws NullPointerException in these checks.
                rawDeviceConfig.setType(DeviceType.MOCK);
            }

            // An empty list is only logged and stays empty, and getDeviceConfig then skips setting
            // idle screen text. A null list throws NullPointerException here.
            if (rawDeviceConfig.getIdleText().isEmpty()) {
                logger.info("The device with identifier '" + rawDeviceConfig.getIdentifier() + "' has no idle screen text configured! " +
                        "Overriding with default idle screen message...");
            } else if (rawDeviceConfig.getIdleText().size() > MAX_LENGTH) {
                logger.info("The device with identifier '" + rawDeviceConfig.getIdentifier() + "' has too many idle screen texts configured! " +
                        "The server will use the first four provided idle screen texts!");
                // subList keeps a view of the first four entries, so six texts keep indices 0 to
                // 3.
                rawDeviceConfig.setIdleText(rawDeviceConfig.getIdleText().subList(0, MAX_LENGTH));
            }

        }
        return rawDeviceConfigs;
    }

    public List<RawServerConfig> getDefaultsForServerConfigs(final List<RawServerConfig> rawServerConfig) {
        for (RawServerConfig serverConfig : rawServerConfig) {

                // Only a null host becomes "localhost"; an empty string counts as present and is
                // kept.
                if (!Optional.ofNullable(serverConfig.getHost()).isPresent()) {
                    logger.warn("No host was configured for server endpoint " + serverConfig.getTransport() + "! " +
                            "Switching to " + "localhost" + "!");
                    serverConfig.setHost("localhost");
                }
                // Only WEBSOCKET (8080) and FRAMED_TCP (8081) get a default port; any other
                // transport keeps a null port.
                if (!Optional.ofNullable(serverConfig.getPort()).isPresent()) {
                    if (serverConfig.getTransport().equals(Transport.WEBSOCKET)) {
                        logger.warn("No port was configured for server endpoint " + serverConfig.getTransport() + "! " +
                                "Switching to " + "8080" + "!");
                        serverConfig.setPort(Integer.valueOf("8080"));
                    }
                    if (serverConfig.getTransport().equals(Transport.FRAMED_TCP)) {
                        logger.warn("No port was configured for server endpoint " + serverConfig.getTransport() + "! " +
                                "Switching to " + "8081" + "!");
                        serverConfig.setPort(Integer.valueOf("8081"));
                    }
                }
        }
        return rawServerConfig;
    }

    private String generateUUID(){
        return UUID.randomUUID().toString();
    }
}
