/*
 * Holds both halves of the configuration in one object: the server endpoints, as in
 * SetupConfiguration, and the device, signature, locale and location settings, as in
 * RuntimeConfiguration. The fields are plain mutable state with no checks. Locale and location
 * come back as Optional, empty when null.
 */
package io.sydatra.payserver.server.service.setup.parser;

import io.sydatra.payserver.server.service.setup.config.model.DeviceConfig;
import io.sydatra.payserver.server.service.setup.config.model.ServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The parsed, defaulted and validated configuration file.
 */
public class PayServerConfiguration {
    /**
     * Both lists start empty and are returned by reference. Callers that add to them change this
     * object.
     */
    private List<ServerConfig> serverConfigs = new ArrayList<>();
    private List<DeviceConfig> deviceConfigs = new ArrayList<>();
    /**
     * A primitive, so it is false unless it is set.
     */
    private boolean enableSignatureActions;
    private String locale;
    private String location;

    public List<ServerConfig> getServerConfigs() {
        return serverConfigs;
    }

    public void setServerConfigs(List<ServerConfig> serverConfigs) {
        this.serverConfigs = serverConfigs;
    }

    public List<DeviceConfig> getDeviceConfigs() {
        return deviceConfigs;
    }

    public void setDeviceConfigs(List<DeviceConfig> deviceConfigs) {
        this.deviceConfigs = deviceConfigs;
    }

    public boolean getEnableSignatureActions() {
        return enableSignatureActions;
    }

    public void setEnableSignatureActions(boolean enableSignatureActions) {
        this.enableSignatureActions = enableSignatureActions;
    }

    /**
     * An empty string is still present. Only null reads as empty.
     */
    public Optional<String> getLocale() {
        return Optional.ofNullable(locale);
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Optional<String> getLocation() {
        return Optional.ofNullable(location);
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
