/*
 * Bound target for the whole configuration file: server endpoints under "server", devices under
 * "devices", plus information and settings sections. PayServerDefaultsProvider replaces both lists
 * through the setters after filling in defaults.
 */
package io.sydatra.payserver.server.service.setup.parser;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.sydatra.payserver.server.service.setup.config.model.Information;
import io.sydatra.payserver.server.service.setup.config.model.Settings;

import java.util.ArrayList;
import java.util.List;

public class RawConfigFile {

    /**
     * Each field starts as an empty list or a new object. A file missing a section therefore still
     * yields usable values, and loops over these lists just run zero times.
     */
    @JsonProperty("server")
    private List<RawServerConfig> rawServerConfigs = new ArrayList<>();
    @JsonProperty("devices")
    private List<RawDeviceConfig> rawDeviceConfigs = new ArrayList<>();
    private Information information = new Information();
    private Settings settings = new Settings();


    public List<RawServerConfig> getRawServerConfigs() {
        return rawServerConfigs;
    }

    public void setRawServerConfigs(final List<RawServerConfig> rawServerConfigs) {
        this.rawServerConfigs = rawServerConfigs;
    }

    public List<RawDeviceConfig> getRawDeviceConfigs() {
        return rawDeviceConfigs;
    }

    public void setRawDeviceConfigs(final List<RawDeviceConfig> rawDeviceConfigs) {
        this.rawDeviceConfigs = rawDeviceConfigs;
    }

    public Information getInformation() {
        return information;
    }

    public void setInformation(final Information information) {
        this.information = information;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(final Settings settings) {
        this.settings = settings;
    }
}
