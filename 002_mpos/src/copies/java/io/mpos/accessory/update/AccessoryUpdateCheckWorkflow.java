/*
 * Decides whether a payment accessory needs a firmware, software, configuration or security
 * update, and reports the result to an AccessoryUpdateListener. start marks the accessory UPDATING
 * and fetches the server whitelist. It then stores the whitelist in the provider's resource
 * handler and looks up this accessory's entry. The server's update status either settles the
 * answer directly or makes the accessory read its own configuration so its firmware, software and
 * configuration can be compared. In each of these cases finishCheck then adds any security update
 * the encryption state requires, and results go out through notifySuccess or notifyFailure, both
 * of which put the accessory back to IDLE before calling the listener.
 */
package io.mpos.accessory.update;

import bolts.Continuation;
import bolts.Task;

import io.mpos.operations.AccessoryOperations;
import io.mpos.workflow.AccessoryWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class AccessoryUpdateCheckWorkflow extends AccessoryWorkflow {

    /**
     * The accessory is both the subject of the check and the receiver of its state changes, its
     * read configuration and the final requirement.
     */
    private final AbstractPaymentAccessory accessory;
    /**
     * Read only when a result is delivered, so a later start replaces the listener that an earlier
     * run still in flight will report to; when it is null, results only change the accessory's
     * state.
     */
    public AccessoryUpdateListener listener;
    /**
     * When true, the check starts on a background thread and an exception thrown synchronously by
     * startUpdate is reported as a failure. When false, it runs on the caller's thread through
     * Task.call, and a synchronous exception is reported as a failure in the same way.
     */
    boolean runInBackground = true;

    public AccessoryUpdateCheckWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        super(provider);
        this.accessory = accessory;
    }

    public void start(AccessoryUpdateListener listener) {
        Log.t("AccessoryUpdateCheckWorkflow", "start");
        this.listener = listener;

        // Wrapping startUpdate in a Callable lets bolts capture an exception thrown before the
        // first asynchronous call returns.
        Callable callable = new Callable(){
            @Override
            public Object call() {
                startUpdate();
                return null;
            }
        };

        // Accessories of type VERIFONE_E355 are answered at once with NO_UPDATE_AVAILABLE and no
        // components: no whitelist is fetched, the state never becomes UPDATING and no requirement
        // is stored on the accessory.
        if(accessory.getType() == AccessoryType.VERIFONE_E355) {
            notifySuccess(new DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE, EnumSet.noneOf(AccessoryUpdateRequirementComponent.class)));
        } else if( !runInBackground ) {
            // Task.call runs the callable on the current thread and returns a finished task, so
            // its state can be checked right away; a fault here comes only from the synchronous
            // part of startUpdate, and later failures arrive through the listeners.
            Task<?> task = Task.call(callable);
            if (task.isCancelled() || task.isFaulted()) {
                notifyFailure(new DefaultMposError(task.getError()));
            }
        } else {

            // The continuation does nothing on success because the result is delivered later by
            // the asynchronous callbacks; it only turns a cancelled or faulted start into a
            // failure.
            Task.callInBackground(callable).continueWith(new Continuation<Void, Object>() {
                @Override
                public Object then(Task<Void> voidTask) throws Exception {
                    if (voidTask.isCancelled() || voidTask.isFaulted()) {
                        notifyFailure(new DefaultMposError(voidTask.getError()));
                    }
                    return null;
                }
            });
        }
    }

    private void startUpdate() {

        // Once UPDATING is set, every exit has to pass through notifySuccess or notifyFailure,
        // since only they restore IDLE.
        accessory.propagateAccessoryState(AccessoryState.UPDATING);

        fetchWhitelist();
    }

    private void fetchWhitelist() {
        // A failed fetch forwards its error unchanged; a successful one hands the set to the
        // resource handler before checkWhitelistRequirement runs its lookup.
        provider.getAccessoryProcessor().fetchWhitelist(new GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>>() {
            @Override
            public void onOperationFailure(AccessoryOperations accessoryOperations, MposError mposError) {
                notifyFailure(mposError);
            }

            @Override
            public void onOperationSuccess(AccessoryOperations accessoryOperations, Set<WhitelistAccessory> whitelistAccessories) {
                provider.getResourceHandler().updateWhitelist(whitelistAccessories);

                checkWhitelistRequirement();
            }
        });
    }

    private void checkWhitelistRequirement() {
        WhitelistAccessory whitelistAccessory;
        try {
            // An MposRuntimeException from the lookup or from setting the profiler identifier ends
            // the check with the error it wraps.
            whitelistAccessory = provider.getResourceHandler().getWhitelistAccessoryForAccessory(accessory);
            getProfiler().setAccessoryIdentifier(whitelistAccessory.getIdentifier());
        } catch (MposRuntimeException e) {
            notifyFailure(e.getError());
            return;
        }

        // The requirement starts at NO_UPDATE_AVAILABLE with no components; after the OK branch
        // re-sets that status, later steps only add components and raise the status to
        // UPDATE_AVAILABLE_AND_REQUIRED.
        DefaultAccessoryUpdateRequirement requirement = new DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE, EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));

        // With the check disabled in the local configuration, the empty requirement is reported as
        // success without encryption checks and without calling setUpdateRequirement on the
        // accessory.
        if(!DefaultProvider.getProviderLocalConfiguration().isAccessoryUpdatedCheckEnabled()) {
            Log.t("AccessoryUpdateCheckWorkflow", "Skipping update check.");
            notifySuccess(requirement);
            return;
        }

        evaluateWhitelistStatus(requirement, whitelistAccessory);
    }

    /**
     * Splits three ways on the server's status: OK keeps the server's answer, INVALID uses the
     * components the accessory itself lists, and any other status, including null, reads the
     * device configuration.
     */
    private void evaluateWhitelistStatus(final DefaultAccessoryUpdateRequirement requirement, final WhitelistAccessory whitelistAccessory) {
        if(WhitelistAccessory.UpdateStatus.OK == whitelistAccessory.getUpdateStatus()) {

            Log.t("AccessoryUpdateCheckWorkflow", "response from server indicated that we don't need to update");

            requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE);
            finishCheck(requirement, whitelistAccessory);

        } else if(WhitelistAccessory.UpdateStatus.INVALID == whitelistAccessory.getUpdateStatus()) {

            Log.t("AccessoryUpdateCheckWorkflow", "response from server indicated that we have to update - device says to update the following components: "+accessory.getComponentsToUpdate());

            requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
            // For example, if the accessory lists FIRMWARE and CONFIGURATION, the requirement is
            // required with those two, and finishCheck may still add SECURITY; an empty list
            // leaves the status required with no components.
            for( AccessoryUpdateRequirementComponent component : accessory.getComponentsToUpdate()) {
                requirement.addRequiredComponent(component);
            }

            finishCheck(requirement, whitelistAccessory);
        } else {
            Log.t("AccessoryUpdateCheckWorkflow", "device checks configuration itself");

            accessory.getSystemModule().getConfiguration(new SystemGetConfigurationListener() {
                @Override
                public void success(Accessory accessory, Set<ConfigurationItem> configurationItems) {
                    // The configuration is stored on the accessory before checkComponentUpdates
                    // runs, and finishCheck follows in the same callback; if the read fails, the
                    // check ends without any component or encryption evaluation.
                    AccessoryUpdateCheckWorkflow.this.accessory.setCurrentConfiguration(configurationItems);

                    checkComponentUpdates(requirement, whitelistAccessory);
                    finishCheck(requirement, whitelistAccessory);
                }

                @Override
                public void failure(Accessory accessory, MposError error) {
                    notifyFailure(error);
                }
            });
        }
    }

    /**
     * Encryption is checked last, so it can raise even an OK server answer to required, and the
     * requirement is stored on the accessory before the listener is told.
     */
    private void finishCheck(final DefaultAccessoryUpdateRequirement requirement, final WhitelistAccessory whitelistAccessory) {
        checkEncryptionRequirements(requirement, whitelistAccessory);

        accessory.setUpdateRequirement(requirement);

        Log.t("AccessoryUpdateCheckWorkflow", "update requirements="+requirement);

        notifySuccess(requirement);
    }

    private void checkEncryptionRequirements(final DefaultAccessoryUpdateRequirement requirement, final WhitelistAccessory whitelistAccessory) {

        EncryptionDetails encryptionDetails = accessory.getEncryptionDetails();

        Log.t("AccessoryUpdateCheckWorkflow", "encryption details generic="+encryptionDetails.getGenericState()+" sred="+encryptionDetails.getSredState()+" pin="+encryptionDetails.getPinState());

        // Any whitelist encryption status other than OK forces SECURITY at once and skips the
        // per-state checks below; a null status falls through to them.
        if( whitelistAccessory != null && whitelistAccessory.getEncryptionStatus() != null && !whitelistAccessory.getEncryptionStatus().equals(WhitelistAccessory.EncryptionStatus.OK) ) {
            Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required security update");
            requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
            requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
        } else {
            EnumSet<WhitelistAccessory.RequiredEncryption> requiredEncryption = whitelistAccessory.getRequiredEncryption();

            Log.t("AccessoryUpdateCheckWorkflow", "Required encryption from server="+requiredEncryption);

            // A state is judged only if the device reports one: NOT_AVAILABLE skips it, READY
            // passes, and any other state requires SECURITY only when the server lists that type.
            // For example, a non-READY sred state with SRED missing from requiredEncryption is
            // logged as up to date, while with SRED present it adds SECURITY.
            if( encryptionDetails.getSredState() != EncryptionDetailsState.NOT_AVAILABLE ) {
                if(encryptionDetails.getSredState() != EncryptionDetailsState.READY && requiredEncryption.contains(WhitelistAccessory.RequiredEncryption.SRED)) {
                    Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required security update (sred)");
                    requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
                    requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
                } else {
                    Log.t("AccessoryUpdateCheckWorkflow", "Encryption (sred) is up to date.");
                }
            }

            if( encryptionDetails.getPinState() != EncryptionDetailsState.NOT_AVAILABLE ) {
                if(encryptionDetails.getPinState() != EncryptionDetailsState.READY && requiredEncryption.contains(WhitelistAccessory.RequiredEncryption.PIN)) {
                    Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required security update (pin)");
                    requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
                    requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
                } else {
                    Log.t("AccessoryUpdateCheckWorkflow", "Encryption (pin) is up to date.");
                }
            }

            if( encryptionDetails.getGenericState() != EncryptionDetailsState.NOT_AVAILABLE ) {
                if(encryptionDetails.getGenericState() != EncryptionDetailsState.READY && requiredEncryption.contains(WhitelistAccessory.RequiredEncryption.GENERIC)) {
                    Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required security update (generic)");
                    requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
                    requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
                } else {
                    Log.t("AccessoryUpdateCheckWorkflow", "Encryption (generic) is up to date.");
                }
            }
        }
    }

    /**
     * Each update type pulls in the types below it: firmware adds FIRMWARE, SOFTWARE and
     * CONFIGURATION; software adds SOFTWARE and CONFIGURATION; configuration adds only
     * CONFIGURATION. For example, a software update alone gives SOFTWARE and CONFIGURATION with a
     * required status. The three checks are independent, so several of them can add the same
     * component.
     */
    private void checkComponentUpdates(final DefaultAccessoryUpdateRequirement requirement, final WhitelistAccessory whitelistAccessory) {
        if( accessory.firmwareUpdateRequired(whitelistAccessory) ) {
            Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required firmware update");
            requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.FIRMWARE);
            requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SOFTWARE);
            requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
            requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
        } else {
            Log.t("AccessoryUpdateCheckWorkflow", "firmware is up to date");
        }

        if( accessory.softwareUpdateRequired(whitelistAccessory) ) {
            Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required software update");
            requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SOFTWARE);
            requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
            requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
        } else {
            Log.t("AccessoryUpdateCheckWorkflow", "software is up to date");
        }

        if( accessory.configurationUpdateRequired(whitelistAccessory) ) {
            Log.d("AccessoryUpdateCheckWorkflow", "check resulted in a required configuration update");
            requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
            requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
        } else {
            Log.t("AccessoryUpdateCheckWorkflow", "config is up to date");
        }
    }

    /**
     * IDLE is restored before the callback, so the listener already sees the accessory as idle.
     */
    protected void notifySuccess(AccessoryUpdateRequirement updateStatus) {
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        if(listener != null) {
            listener.onAccessoryCheckUpdateSuccess(accessory, updateStatus);
        }
    }

    protected void notifyFailure(MposError error) {
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        if(listener != null) {
            listener.onAccessoryCheckUpdateFailure(accessory, error);
        }
    }
}
