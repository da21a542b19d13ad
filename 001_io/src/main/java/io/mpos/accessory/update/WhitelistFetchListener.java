package io.mpos.accessory.update;

import io.mpos.errors.MposError;
import io.mpos.accessory.workflow.AccessoryWorkflowBase;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.Set;

final class WhitelistFetchListener implements GenericOperationSuccessFailureListener<AccessoryWorkflowBase, Set<WhitelistAccessory>> {
    private AccessoryUpdateCheckWorkflow workflow;

    WhitelistFetchListener(AccessoryUpdateCheckWorkflow workflow) {
        this.workflow = workflow;
    }

    /**
     * The workflow passed in by the caller is not used. Failures and results go to the update
     * check workflow given at construction.
     */
    @Override
    public void onOperationFailure(AccessoryWorkflowBase workflow, MposError error) {
        this.workflow.reportFailure(error);
    }

    @Override
    public void onOperationSuccess(AccessoryWorkflowBase workflow, Set<WhitelistAccessory> whitelist) {
        // The fetched whitelist must be stored before reading the device configuration, because
        // checkConfigurations looks the accessory up in it.
        this.workflow.whitelistConfiguration.setWhitelistAccessories(whitelist);
        this.workflow.fetchSystemConfiguration();
    }
}
