/*
 * Mutable holder of the runtime settings. The setters store values as given, and locale and
 * location come back wrapped in Optional, empty when null.
 */
package io.sydatra.payserver.server.service.setup.config.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * What the running server reads while it answers messages: devices, signature handling, locale
 * and location.
 */
public class RuntimeConfiguration {
    /**
     * Starts as an empty list, so the getter stays non-null unless setDeviceConfigs(null) is
     * called. The list is shared by reference, not copied.
     */
    private List<DeviceConfig> deviceConfigs = new ArrayList<>();
    /**
     * A primitive, so it is false until it is set.
     */
    private boolean enableSignatureActions;
    private String locale;
    private String location;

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

    public Optional<String> getLocale() {
        return Optional.ofNullable(locale);
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * An empty string is still present. Only null reads as empty.
     */
    public Optional<String> getLocation() {
        return Optional.ofNullable(location);
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
