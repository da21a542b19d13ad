/*
 * Response message that carries only a ConfigurationDetailsData. If it is never set, the field
 * stays null and toString prints "configurationDetails=null".
 */
package io.sydatra.payserver.bridge.model.message.response;

import io.sydatra.payserver.bridge.model.message.transaction.ConfigurationDetailsData;

public class SynchronizeConfigurationResponse {

    private ConfigurationDetailsData configurationDetails;

    public ConfigurationDetailsData getConfigurationDetails() {
        return configurationDetails;
    }

    public void setConfigurationDetails(ConfigurationDetailsData configurationDetails) {
        this.configurationDetails = configurationDetails;
    }

    @Override
    public String toString() {
        return "SynchronizeConfigurationResponse{" +
                "configurationDetails=" + configurationDetails +
                '}';
    }
}
