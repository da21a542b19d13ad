/*
 * Runs the accessory update as a process step. startUpdate hands the accessory to the accessory
 * module and keeps the returned process. Only the updating state is forwarded to the transaction
 * state notifier. On completion, the update's end state becomes an AccessoryStepResult for the
 * step callback. An abort can come before the update starts, while it runs, or as it completes;
 * abortRequested is checked both at start and in finish, so each of these ends as ABORTED.
 */
package io.mpos.steps.accessoryupdate;

import io.mpos.accessories.Accessory;
import io.mpos.messages.ProcessContext;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.TransactionType;

/**
 * Brings the connected accessory up to date before the transaction runs. Only the updating state
 * is shown; the step reports SUCCESS, FAILED or ABORTED through the step callback.
 */
public class UpdateAccessoryStep extends BaseProcessStep implements Abortable {

    private final AccessoryModule accessoryModule;
    private StepCallback<AccessoryStepResult> listener;
    private AccessoryProcess updateProcess;

    public UpdateAccessoryStep(AccessoryModule accessoryModule, ProcessContext context) {
        super("UpdateAccessoryStep", context);
        this.accessoryModule = accessoryModule;
    }

    public void startUpdate(final TransactionType transactionType, Accessory accessory, StepCallback<AccessoryStepResult> listener) {
        super.start();
        this.listener = listener;

        // An abort requested before start ends the step at once, without calling the accessory
        // module.
        if (abortRequested) {
            teardown();
            listener.onResult(new AccessoryStepResult(ResultStatus.ABORTED));
            return;
        }

        // The process is kept so that requestAbort can pass the abort on to the running update.
        updateProcess = accessoryModule.updateAccessory(accessory, new AccessoryUpdateListener() {
            @Override
            public void onStatusChanged(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                if (details.getStateDetails() == AccessoryProcessDetailsStateDetails.UPDATING_ACCESSORY) {
                    // Maps the accessory-level updating state to the transaction-level detail,
                    // tagged with the transaction type given to startUpdate.
                    context.getStateNotifier().postDetailsWithType(TransactionProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING, transactionType);
                }
            }

            @Override
            public void onCompleted(AccessoryProcess process, Accessory accessory, AccessoryProcessDetails details) {
                finish(accessory, details);
            }
        });
    }

    private void finish(Accessory accessory, AccessoryProcessDetails details) {
        // Teardown runs before the callback, so the process reference is already cleared when the
        // result is reported.
        teardown();
        // The abort flag wins over the update's own state, so an update that finished normally
        // after an abort request still reports ABORTED.
        if (abortRequested || details.getState() == AccessoryProcessDetailsState.ABORTED) {
            listener.onResult(new AccessoryStepResult(ResultStatus.ABORTED));
        } else if (details.getState() == AccessoryProcessDetailsState.FAILED) {
            listener.onResult(new AccessoryStepResult(ResultStatus.FAILED, accessory, details));
        } else {
            listener.onResult(new AccessoryStepResult(ResultStatus.SUCCESS, accessory, details));
        }
    }

    @Override
    public boolean requestAbort() {
        log.info("requestAbort");
        abortRequested = true;
        // The process is null before the update has started and after teardown; in those cases
        // only the flag records the abort.
        if (updateProcess != null) {
            updateProcess.requestAbort();
        }
        return true;
    }

    @Override
    public boolean canBeAborted() {
        return true;
    }

    @Override
    protected void teardown() {
        updateProcess = null;
        super.teardown();
    }
}
