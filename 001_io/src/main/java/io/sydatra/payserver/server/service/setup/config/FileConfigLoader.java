/*
 * Copies an already parsed PayServerConfiguration into two objects: a SetupConfiguration with the
 * server endpoints, and a RuntimeConfiguration with the devices, the signature-actions flag, the
 * locale and the location. All copying happens once in the constructor. Both load methods
 * therefore return the same instances on every call, and any later change to either object is seen
 * by every caller.
 */
package io.sydatra.payserver.server.service.setup.config;

import io.sydatra.payserver.server.service.setup.config.model.RuntimeConfiguration;
import io.sydatra.payserver.server.service.setup.config.model.SetupConfiguration;
import io.sydatra.payserver.server.service.setup.parser.PayServerConfiguration;

import javax.inject.Inject;

public class FileConfigLoader implements ConfigLoader {
    private SetupConfiguration setupConfiguration = new SetupConfiguration();
    private RuntimeConfiguration runtimeConfiguration;

    @Inject
    public FileConfigLoader(final PayServerConfiguration payServerConfiguration) {
        setupConfiguration.setServerConfigs(payServerConfiguration.getServerConfigs());
        runtimeConfiguration = new RuntimeConfiguration();
        runtimeConfiguration.setDeviceConfigs(payServerConfiguration.getDeviceConfigs());
        runtimeConfiguration.setEnableSignatureActions(payServerConfiguration.getEnableSignatureActions());

        // Locale and location are copied only when present; otherwise those RuntimeConfiguration
        // fields are left untouched.
        if (payServerConfiguration.getLocale().isPresent()) {
            runtimeConfiguration.setLocale(payServerConfiguration.getLocale().get());
        }
        if (payServerConfiguration.getLocation().isPresent()) {
            runtimeConfiguration.setLocation(payServerConfiguration.getLocation().get());
        }
    }

    @Override
    public SetupConfiguration loadSetupConfiguration() {
        return setupConfiguration;
    }

    @Override
    public RuntimeConfiguration loadRuntimeConfiguration() {
        return runtimeConfiguration;
    }
}
