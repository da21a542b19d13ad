/*
 * Runs after the collected update context has gone to the server: drops this merchant's cached
 * whitelist and loads it again, with OverallSuccessListener finishing the update; a failed
 * notification ends it with that error.
 */
package io.mpos.accessory.update;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

final class NotifyServerListener implements GenericOperationSuccessFailureListener {

    private AccessoryUpdateWorkflow workflow;

    NotifyServerListener(final AccessoryUpdateWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onOperationSuccess(final Object o, final Object o2) {
        final AccessoryUpdateWorkflow wf = workflow;
        wf.whitelistCache.clear(wf.providerOptions.getMerchantIdentifier());
        wf.paymentOperations.loadWhitelist(new OverallSuccessListener(wf));

    }

    @Override
    public void onOperationFailure(final Object o, final MposError error) {
        workflow.overallFailure(error);
    }
}
