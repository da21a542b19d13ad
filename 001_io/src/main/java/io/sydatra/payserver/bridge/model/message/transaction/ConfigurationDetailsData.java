/*
 * Holds the offline module status from io.mpos for a configuration response. It has one nullable
 * field with a getter, a setter and a toString that embeds the status's own string form.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import io.mpos.transactionprovider.offline.OfflineModuleStatus;

public class ConfigurationDetailsData {

    private OfflineModuleStatus offlineMode;

    public OfflineModuleStatus getOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(OfflineModuleStatus offlineMode) {
        this.offlineMode = offlineMode;
    }

    @Override
    public String toString() {
        return "ConfigurationDetailsData{" +
                "offlineMode=" + offlineMode +
                '}';
    }
}
