/*
 * Connects the whitelist fetch started by AccessoryUpdateCheckWorkflow.runUpdateCheck back to that
 * workflow.
 */
package io.mpos.accessory.update;

import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.processing.callback.AccessoryWhitelistCallback;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.Set;

final class WhitelistFetchListener implements AccessoryWhitelistCallback {
    private AccessoryUpdateCheckWorkflow workflow;

    WhitelistFetchListener(AccessoryUpdateCheckWorkflow workflow) {
        this.workflow = workflow;
    }

    /**
     * Failures and results go to the update check workflow given at construction.
     */
    @Override
    public void failure(MposError error) {
        this.workflow.reportFailure(error);
    }

    @Override
    public void success(Set<WhitelistAccessory> whitelist, ProcessingOptionsContainer optionsContainer) {
        // The whitelist and processing options are stored on the workflow's whitelistConfiguration
        // before fetchSystemConfiguration runs, because checkConfigurations later looks up this
        // accessory in that stored whitelist.
        this.workflow.whitelistConfiguration.setWhitelistAccessories(whitelist);
        this.workflow.whitelistConfiguration.setProcessingOptionsContainer(optionsContainer);
        this.workflow.fetchSystemConfiguration();
    }
}
