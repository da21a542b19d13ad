/*
 * Mutable holder for the list of endpoints the server starts.
 */
package io.sydatra.payserver.server.service.setup.config.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What the server needs to start: its endpoints.
 */
public class SetupConfiguration {
    /**
     * Starts empty, not null. The getter returns this live list, so adding to it changes this
     * configuration.
     */
    private List<ServerConfig> serverConfigs = new ArrayList<>();

    public List<ServerConfig> getServerConfigs() {
        return serverConfigs;
    }

    public void setServerConfigs(List<ServerConfig> serverConfigs) {
        this.serverConfigs = serverConfigs;
    }
}
