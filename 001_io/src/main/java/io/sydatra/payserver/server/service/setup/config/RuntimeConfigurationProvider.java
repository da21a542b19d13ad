/*
 * An injection provider for RuntimeConfiguration. It asks the config loader on every get, so each
 * injection sees what the loader returns at that moment rather than a value fixed at startup.
 */
package io.sydatra.payserver.server.service.setup.config;

import io.sydatra.payserver.server.service.setup.config.model.RuntimeConfiguration;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Hands out the runtime configuration the config loader currently holds.
 */
public class RuntimeConfigurationProvider implements Provider<RuntimeConfiguration> {
    private ConfigLoader configLoader;

    @Inject
    public RuntimeConfigurationProvider(ConfigLoader configLoader) {
        this.configLoader = configLoader;
    }

    @Override
    public RuntimeConfiguration get() {
        // Nothing is cached here.
        return configLoader.loadRuntimeConfiguration();
    }
}
