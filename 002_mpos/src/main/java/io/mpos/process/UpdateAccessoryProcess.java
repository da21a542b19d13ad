/*
 * Brings a connected accessory up to date through a chain of provider requests and callbacks.
 * checkUpdate asks whether an update is needed. On success the process either completes or runs
 * performUpdate, depending on the requirement status. A check failure with
 * ACCESSORY_NOT_WHITELISTED leads to provisionAccessory, and a successful provisioning runs
 * checkUpdate again. Other failures end the process through fail(). Abort works through a flag
 * that each of the three step methods checks before its provider request. Every status and the
 * completion reach the caller's listener through the event dispatcher.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.notify.StateMapper;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

public class UpdateAccessoryProcess implements StartableAccessoryProcess {

    private final Provider provider;
    private final EventDispatcher eventDispatcher;
    private Accessory accessory;
    private final DefaultAccessoryModule accessoryModule;
    private AccessoryProcessDetails details;
    /**
     * Set by requestAbort() and never cleared. It takes effect at the next checkUpdate,
     * performUpdate or provisionAccessory call.
     */
    private boolean abortRequested;
    /**
     * Fully qualified because the imported provider-level listener interface has the same simple
     * name, AccessoryUpdateListener.
     */
    private io.mpos.transactionprovider.AccessoryUpdateListener updateListener;

    /**
     * Handles both the update-check results and the update results, so it stays registered from
     * checkUpdate until notifyCompleted removes it.
     */
    private AccessoryUpdateListener accessoryUpdateListener = new AccessoryUpdateListener() {
        @Override
        public void onAccessoryUpdateSuccess(Accessory accessoryUpdated) {
            Log.i("UpdateAccessoryProcess", "accessory update success");
            complete();
        }

        @Override
        public void onAccessoryUpdateFailure(Accessory accessory, MposError error) {
            Log.i("UpdateAccessoryProcess", "accessory update failure" + error);
            fail(error);
        }

        @Override
        public void onAccessoryCheckUpdateSuccess(final Accessory accessory, final AccessoryUpdateRequirement updateRequirement) {

            Log.i("UpdateAccessoryProcess", "acc update check success");

            final AccessoryUpdateRequirementStatus updateRequirementStatus = updateRequirement.getUpdateRequirementStatus();
            switch (updateRequirementStatus) {
                case NO_UPDATE_AVAILABLE:
                    // When no update is needed, the process takes the update-success path and
                    // completes without checking the abort flag.
                    onAccessoryUpdateSuccess(accessory);
                    break;
                case UPDATE_AVAILABLE_AND_REQUIRED:
                case UPDATE_AVAILABLE_BUT_IN_GRACE_PERIOD:
                    // Both required updates and updates still in their grace period are installed.
                    // This same listener then receives the update success or failure.
                    performUpdate();
                    break;
            }
        }

        @Override
        public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {

            Log.i("UpdateAccessoryProcess", "acc update check failure " + error);

            if (error.getErrorType() == ErrorType.ACCESSORY_NOT_WHITELISTED) {
                // This listener is removed before provisioning, and checkUpdate adds it again once
                // provisioning succeeds, so the second check is handled here too.
                provider.removeAccessoryUpdateListener(accessoryUpdateListener);
                provisionAccessory();
            } else {
                Log.i("UpdateAccessoryProcess", "accessory checkupdate failure="+error);
                Log.e("UpdateAccessoryProcess", "the error:", error.getException());
                fail(error);
            }
        }
    };
    private AccessoryProvisionListener provisionListener = new AccessoryProvisionListener() {
        @Override
        public void onAccessoryProvisionSuccess(Accessory accessory) {
            Log.i("UpdateAccessoryProcess", "accessory provision successful");
            // The provision listener is removed in both callbacks, so each registration handles
            // exactly one provisioning result.
            provider.removeAccessoryProvisionListener(provisionListener);
            checkUpdate();
        }

        @Override
        public void onAccessoryProvisionFailure(Accessory accessory, MposError error) {
            Log.i("UpdateAccessoryProcess", "accessory provision failed" + error);
            provider.removeAccessoryProvisionListener(provisionListener);
            fail(error);
        }
    };

    public UpdateAccessoryProcess(final Provider provider, DefaultAccessoryModule accessoryModule, Accessory accessory, io.mpos.transactionprovider.AccessoryUpdateListener updateListener) {

        if (provider == null) {
            throw new IllegalStateException("no provider to work with. You have to create a " +
                    "TransactionProvider first.");
        }

        this.provider = provider;
        this.eventDispatcher = ((DefaultProvider)this.provider).getPlatformToolkit().getEventDispatcher();
        this.accessoryModule = accessoryModule;
        this.accessory = accessory;
        this.updateListener = updateListener;
        // Gives canBeAborted() and getDetails() an INITIALIZED value before start() runs.
        this.details = createDetails(AccessoryProcessDetailsStateDetails.INITIALIZED, null);
    }

    @Override
    public boolean requestAbort() {
        // Returns true only when canBeAborted() allows it. Even then it only raises the flag, so
        // any provider request already running continues.
        if (!canBeAborted()) {
            Log.i("UpdateAccessoryProcess", "Cannot be aborted");
            return false;
        } else {
            Log.i("UpdateAccessoryProcess", "Abort requested");
            abortRequested = true;
            return true;
        }
    }

    @Override
    public boolean canBeAborted() {
        // Example: during CHECKING_FOR_UPDATE this returns true, and requestAbort() sets the flag.
        // If the check then reports an update is required, performUpdate() sees the flag and ends
        // with ABORTED. Once UPDATING_ACCESSORY is reached, an abort is refused.
        if (abortRequested) {
            return false;
        }
        if (isFinished()) {
            return false;
        }
        if (details != null && details.getStateDetails() == AccessoryProcessDetailsStateDetails.UPDATING_ACCESSORY) {
            return false;
        }
        return true;
    }

    @Override
    public AccessoryProcessDetails getDetails() {
        return this.details;
    }

    /**
     * Reads the overall state that StateMapper derived. COMPLETED, ABORTED and FAILED count as
     * finished, and every other state yields false.
     */
    private boolean isFinished() {
        if (details != null) {
            switch (details.getState()) {
                case CREATED:
                case CONNECTING_TO_ACCESSORY:
                case UPDATING_ACCESSORY:
                    break;
                case COMPLETED:
                case ABORTED:
                case FAILED:
                    return true;
            }
        }
        return false;
    }

    /**
     * Starts the update process.
     */
    @Override
    public void start() {
        Log.i("UpdateAccessoryProcess", "Requesting accessory update");
        if (!accessoryModule.isConnected(accessory)) {
            fail(new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, "no accessory connected to update"));
        } else {
            // Replaces the accessory given to the constructor with the module's connected
            // accessory. All later provider calls and listener notifications use that object.
            this.accessory = accessoryModule.getConnectedAccessory();
            checkUpdate();
        }
    }

    private void checkUpdate() {
        if (abortRequested) {
            abort();
            return;
        }
        Log.i("UpdateAccessoryProcess", "checking for accessory update");
        // The listener is added before the check request, so its result is not missed.
        provider.addAccessoryUpdateListener(accessoryUpdateListener);
        updateStatus(AccessoryProcessDetailsStateDetails.CHECKING_FOR_UPDATE);
        provider.checkUpdateRequirementForAccessory(accessory);
    }
    
    private void performUpdate() {
        if (abortRequested) {
            abort();
            return;
        }

        Log.i("UpdateAccessoryProcess", "updating accessory ");
        updateStatus(AccessoryProcessDetailsStateDetails.UPDATING_ACCESSORY);
        provider.updateAccessory(accessory);
    }
    
    private void provisionAccessory() {
        if (abortRequested) {
            abort();
            return;
        }

        Log.i("UpdateAccessoryProcess", "provisioning accessory ");
        // The provision listener is added only on this path, after the abort check, so an abort
        // here never leaves it registered.
        provider.addAccessoryProvisionListener(provisionListener);
        updateStatus(AccessoryProcessDetailsStateDetails.PROVISIONING_ACCESSORY);
        provider.provisionAccessory(accessory);
    }

    // State updates
    private void abort() {
        this.details = createDetails(AccessoryProcessDetailsStateDetails.ABORTED, null);
        notifyCompleted(details);
    }

    private void complete() {
        this.details = createDetails(AccessoryProcessDetailsStateDetails.COMPLETED, null);
        notifyCompleted(this.details);
    }

    private void fail(MposError error) {
        this.details = createDetails(AccessoryProcessDetailsStateDetails.FAILED, error);
        notifyCompleted(this.details);
    }

    private void updateStatus(AccessoryProcessDetailsStateDetails stateDetails) {
        this.details = createDetails(stateDetails, null);
        notifyStatusChanged(details);
    }

    // Internals / helpers
    private AccessoryProcessDetails createDetails(AccessoryProcessDetailsStateDetails stateDetails, MposError error) {
        AccessoryProcessDetailsState state = StateMapper.accessoryState(stateDetails);
        String[] message = DisplayLineHelper.toLines(DisplayLineHelper.resolve(StateMapper.accessoryPrompt(stateDetails).getKey()));
        return new DefaultAccessoryProcessDetails(state, stateDetails, message, error);
    }

    // Notifications
    private void notifyCompleted(final AccessoryProcessDetails details) {
        Log.d("UpdateAccessoryProcess", "accessory update completed: "+details);

        // Only the update listener is removed here; the provision listener is removed by its own
        // callbacks.
        provider.removeAccessoryUpdateListener(accessoryUpdateListener);

        if(updateListener != null) {
            // Runs on the event dispatcher. The caller receives onStatusChanged with the final
            // details, then onCompleted, and the reference is then cleared.
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    updateListener.onStatusChanged(UpdateAccessoryProcess.this, accessory, details);
                    updateListener.onCompleted(UpdateAccessoryProcess.this, accessory, details);
                    updateListener = null;
                }
            });
        }
    }

    private void notifyStatusChanged(final AccessoryProcessDetails details) {
        Log.d("UpdateAccessoryProcess", "accessory update status changed: "+details);

        if(updateListener != null) {
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    updateListener.onStatusChanged(UpdateAccessoryProcess.this, accessory, details);
                }
            });
        }
    }
}
