/*
 * Immutable holder that returns the offline module status given to its constructor, unchanged and
 * with null allowed, through the ConfigurationDetails getter.
 */
package io.mpos.internal.status.offline;

import io.mpos.transactionprovider.configuration.ConfigurationDetails;
import io.mpos.transactionprovider.offline.OfflineModuleStatus;

public final class OfflineConfigurationDetails implements ConfigurationDetails {

    private final OfflineModuleStatus offlineModuleStatus;

    public OfflineConfigurationDetails(OfflineModuleStatus offlineModuleStatus) {
        this.offlineModuleStatus = offlineModuleStatus;
    }

    @Override
    public final OfflineModuleStatus getOfflineModuleStatus() {
        return this.offlineModuleStatus;
    }

}
