package io.sydatra.payserver.server.service.setup.config;

import io.sydatra.payserver.server.service.setup.config.model.RuntimeConfiguration;
import io.sydatra.payserver.server.service.setup.config.model.SetupConfiguration;

/**
 * Source of the server's setup and runtime configuration.
 */
public interface ConfigLoader {
    SetupConfiguration loadSetupConfiguration();

    RuntimeConfiguration loadRuntimeConfiguration();
}
