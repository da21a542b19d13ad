/*
 * Decides whether a connected payment accessory needs an update and reports the decision to an
 * AccessoryUpdateListener. start runs runUpdateCheck, which marks the accessory UPDATING and
 * fetches the whitelist; WhitelistFetchListener stores it and calls fetchSystemConfiguration,
 * whose two callbacks both lead to checkConfigurations. That method picks the whitelist entry and
 * fills a DefaultAccessoryUpdateRequirement through evaluateUpdateStatus and checkEncryption.
 * evaluateOfflineConfiguration then loads or refreshes the offline configuration through the two
 * offline listeners before finishUpdateCheck reports. Every report sets the accessory back to
 * IDLE, and configurationError and deviceConfigurationChecked carry state from the device read to
 * the final report.
 */
package io.mpos.accessory.update;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessory.workflow.AccessoryWorkflowBase;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.PaymentOperations;
import io.mpos.internal.workflow.sync.OfflineConfigurationFetchWorkflow;
import io.mpos.offline.storage.ConfigurationStorage;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.util.Pair;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Check flow:
 *
 * 1. Fetch the accessory whitelist
 * 2. Read the current configuration from the device
 * 3. Evaluate which components require an update
 * 4. Load the offline configuration and refresh it if an update is required
 */
public class AccessoryUpdateCheckWorkflow extends AccessoryWorkflowBase {
    private static final String TAG = "AccessoryUpdateCheckWorkflow";
    
    protected final AbstractPaymentAccessory paymentAccessory;
    protected final AbstractConfiguration whitelistConfiguration;
    protected final AbstractConfiguration offlineConfiguration;
    /**
     * Set only when the whitelist status is neither OK nor INVALID, meaning the device-side
     * comparison ran. finishUpdateCheck fails with configurationError only when this is true, so a
     * device read error is not reported for OK or INVALID entries.
     */
    protected boolean deviceConfigurationChecked;
    /**
     * Holds the error from a failed device configuration read. The flow still continues, so the
     * offline configuration is evaluated before the error is reported.
     */
    protected MposError configurationError;

    private final PaymentOperations paymentOperations;
    private final OfflineConfigurationFetchWorkflow offlineConfigurationFetchWorkflow;
    /**
     * Chooses in start between a background Bolts task with a failure continuation and a direct
     * Task.call.
     */
    private boolean runInBackground = true;
    private ConfigurationStorage configurationStorage;
    /**
     * Null until start. Each report method checks it, so a report without a listener only updates
     * the accessory state.
     */
    private AccessoryUpdateListener listener;

    public AccessoryUpdateCheckWorkflow(PaymentOperations paymentOperations,
                                        ConfigurationStorage configurationStorage,
                                        Configuration whitelistConfiguration,
                                        Configuration offlineConfiguration,
                                        OfflineConfigurationFetchWorkflow offlineConfigurationFetchWorkflow,
                                        AbstractPaymentAccessory paymentAccessory) {
        this.paymentOperations = paymentOperations;
        this.configurationStorage = configurationStorage;
        // The casts require both configurations to be AbstractConfiguration instances; otherwise
        // construction throws ClassCastException.
        this.whitelistConfiguration = (AbstractConfiguration)whitelistConfiguration;
        this.offlineConfiguration = (AbstractConfiguration)offlineConfiguration;
        this.offlineConfigurationFetchWorkflow = offlineConfigurationFetchWorkflow;
        
        this.paymentAccessory = paymentAccessory;
    }

    public final void start(AccessoryUpdateListener listener) {
        Log.t(TAG, "start");
        this.listener = listener;

        Callable<Void> updateChecker = new Callable<Void>() {
            public Void call() {

                runUpdateCheck();

                return null;
            }
        };

        // Only the background path attaches the continuation below, so only there does an
        // exception thrown by runUpdateCheck reach the listener as a failure.
        if (!runInBackground) {
            Task.call(updateChecker);
            return;
        }

        Task.callInBackground(updateChecker).continueWith(new Continuation<Void, Object>() {
            public Object then(Task<Void> task) {
                // A cancelled or faulted task means runUpdateCheck threw. The error is wrapped in
                // DefaultMposError so the listener still gets a failure and the accessory returns
                // to IDLE.
                if (task.isCancelled() || task.isFaulted()) {
                    reportFailure(new DefaultMposError(task.getError()));
                }

                return null;
            }
        });
    }

    protected void runUpdateCheck() {
        // Marks the accessory busy for the whole check; reportResult and reportFailure set it back
        // to IDLE.
        paymentAccessory.propagateAccessoryState(AccessoryState.UPDATING);

        // Control continues in WhitelistFetchListener, which stores the result and then calls
        // fetchSystemConfiguration.
        paymentOperations.fetchWhitelist(new WhitelistFetchListener(this));
    }

    protected final void fetchSystemConfiguration() {
        paymentAccessory.getSystemModule().getConfiguration(new SystemGetConfigurationListener() {
            @Override
            public void success(Accessory connectedAccessory, Set<ConfigurationItem> payload) {
                // Stores the device configuration on the accessory before checkConfigurations, so
                // it is in place when the evaluation runs.
                paymentAccessory.setCurrentConfiguration(payload);
                checkConfigurations();
            }

            @Override
            public void failure(Accessory failedAccessory, MposError error) {
                // Both callbacks continue to checkConfigurations. The stored error decides later,
                // in evaluateUpdateStatus and finishUpdateCheck, whether the check fails.
                configurationError = error;
                // check offline config outside
                checkConfigurations();
            }
        });
    }

    protected void checkConfigurations() {
        Pair<Set<WhitelistAccessory>, MposError> pair = whitelistConfiguration.getWhitelistAccessoryForAccessory(paymentAccessory);
        // A lookup error ends the check at once, before any requirement is built.
        if(pair.getSecond() != null) {
            reportFailure(pair.getSecond());
            return;
        }

        // Takes the first entry returned by the set's iterator as this accessory's whitelist
        // entry.
        WhitelistAccessory accessory = pair.getFirst().iterator().next();

        getProfiler().setAccessoryIdentifier(accessory.getIdentifier());

        // Starts from NO_UPDATE_AVAILABLE with no components. Later checks set
        // UPDATE_AVAILABLE_AND_REQUIRED and add components when something is out of date, so an
        // accessory that passes every check is reported with this default.
        DefaultAccessoryUpdateRequirement requirement = new DefaultAccessoryUpdateRequirement(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE, EnumSet.noneOf(AccessoryUpdateRequirementComponent.class));
        // When the local provider setting disables the check, the default requirement is reported
        // directly, which skips both the evaluation and the offline configuration step.
        if(!DefaultProvider.getProviderLocalConfiguration().isAccessoryUpdatedCheckEnabled()) {
            Log.t(TAG, "Skipping update check.");
            reportResult(accessory, requirement);
            return;
        }

        // Evaluation fills the requirement first because evaluateOfflineConfiguration uses its
        // status to decide whether to refresh the offline configuration.
        evaluateUpdateStatus(requirement, accessory);

        evaluateOfflineConfiguration(requirement, accessory);
    }

    /**
     * Sets the requirement from the whitelist entry's update status. OK takes the server's answer,
     * INVALID takes the device's own list of components, and any other status compares the device
     * against the entry itself. Example: status INVALID with getComponentsToUpdate returning
     * FIRMWARE yields UPDATE_AVAILABLE_AND_REQUIRED with FIRMWARE, and checkEncryption may then
     * add SECURITY.
     */
    protected final void evaluateUpdateStatus(DefaultAccessoryUpdateRequirement requirement,
                                              WhitelistAccessory whitelistedAccessory) {
        if (WhitelistAccessory.UpdateStatus.OK == whitelistedAccessory.getUpdateStatus()) {

            Log.t(TAG, "response from server indicated that we don't need to update");
            requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE);

        } else if (WhitelistAccessory.UpdateStatus.INVALID == whitelistedAccessory.getUpdateStatus()) {

            Log.t(TAG, "response from server indicated that we have to update - device says to update the following components: " + paymentAccessory.getComponentsToUpdate());
            requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);

            for (AccessoryUpdateRequirementComponent component : paymentAccessory.getComponentsToUpdate()) {
                requirement.addRequiredComponent(component);
            }
            // INVALID runs its own encryption check and returns instead of falling through to the
            // shared call at the end, so checkEncryption runs only once.
            checkEncryption(requirement, whitelistedAccessory);
            return;

        } else {

            Log.t(TAG, "device checks configuration itself");

            deviceConfigurationChecked = true;
            // After a failed device read there is nothing to compare, so the method returns
            // without component or encryption checks. finishUpdateCheck later reports
            // configurationError because deviceConfigurationChecked is now set.
            if (configurationError != null) {
                return;
            }

            // A firmware update also adds software and configuration, and a software update also
            // adds configuration. Example: if only softwareUpdateRequired is true, the result is
            // SOFTWARE and CONFIGURATION. The three checks are independent, so more than one of
            // them may add the same component.
            if (paymentAccessory.firmwareUpdateRequired(whitelistedAccessory)) {
                Log.d(TAG, "check resulted in a required firmware update");
                requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.FIRMWARE);
                requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SOFTWARE);
                requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
                requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
            }
            else {
                Log.t(TAG, "firmware is up to date");
            }

            if (paymentAccessory.softwareUpdateRequired(whitelistedAccessory)) {
                Log.d(TAG, "check resulted in a required software update");
                requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SOFTWARE);
                requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
                requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
            }
            else {
                Log.t(TAG, "software is up to date");
            }

            if (paymentAccessory.configurationUpdateRequired(whitelistedAccessory)) {
                Log.d(TAG, "check resulted in a required configuration update");
                requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
                requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
            }
            else {
                Log.t(TAG, "config is up to date");
            }

        }

        // Reached from the OK branch and from the device-comparison branch.
        checkEncryption(requirement, whitelistedAccessory);
    }

    /**
     * Adds SECURITY when encryption is out of date, judged either by the server's encryption
     * status or by the device state of each encryption type.
     */
    private void checkEncryption(DefaultAccessoryUpdateRequirement requirement, WhitelistAccessory whitelistedAccessory) {
        EncryptionDetails details = paymentAccessory.getEncryptionDetails();
        Log.t(TAG, "encryption details generic=" + details.getGenericState() + " sred=" + details.getSredState() + " pin=" + details.getPinState());

        // A non-null server status other than OK decides on its own; the return skips the per-type
        // checks below.
        if (whitelistedAccessory != null && whitelistedAccessory.getEncryptionStatus() != null && !whitelistedAccessory.getEncryptionStatus().equals(WhitelistAccessory.EncryptionStatus.OK)) {
            Log.d(TAG, "check resulted in a required security update");
            requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
            requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
            return;
        }

        // For each type, a device state of NOT_AVAILABLE skips the check. Otherwise an update is
        // needed when the state is not READY and the server's required set names that type.
        // Example: SRED state not READY with required {SRED} adds SECURITY, while the same state
        // with required {PIN} only logs that SRED is up to date.
        EnumSet<WhitelistAccessory.RequiredEncryption> encryption = whitelistedAccessory.getRequiredEncryption();
        Log.t(TAG, "Required encryption from server=" + encryption);
        if (details.getSredState() != EncryptionDetailsState.NOT_AVAILABLE) {
            if (details.getSredState() != EncryptionDetailsState.READY && encryption.contains(WhitelistAccessory.RequiredEncryption.SRED)) {
                Log.d(TAG, "check resulted in a required security update (sred)");
                requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
                requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
            }
            else {
                Log.t(TAG, "Encryption (sred) is up to date.");
            }
        }

        if (details.getPinState() != EncryptionDetailsState.NOT_AVAILABLE) {
            if (details.getPinState() != EncryptionDetailsState.READY && encryption.contains(WhitelistAccessory.RequiredEncryption.PIN)) {
                Log.d(TAG, "check resulted in a required security update (pin)");
                requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
                requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
            }
            else {
                Log.t(TAG, "Encryption (pin) is up to date.");
            }
        }

        if (details.getGenericState() != EncryptionDetailsState.NOT_AVAILABLE) {
            if (details.getGenericState() != EncryptionDetailsState.READY && encryption.contains(WhitelistAccessory.RequiredEncryption.GENERIC)) {
                Log.d(TAG, "check resulted in a required security update (generic)");
                requirement.addRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
                requirement.setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.UPDATE_AVAILABLE_AND_REQUIRED);
            }
            else {
                Log.t(TAG, "Encryption (generic) is up to date.");
            }
        }

    }

    /**
     * Makes sure the offline configuration is loaded, then refreshes it only when the requirement
     * asks for an update.
     */
    private final void evaluateOfflineConfiguration(final DefaultAccessoryUpdateRequirement requirement, final WhitelistAccessory whitelistedAccessory) {

        Log.d(TAG, "evaluating offline configuration");
        if (!offlineConfiguration.isConfigured()) {
            Log.d(TAG, "loading offline configuration from storage");
            // Loading is asynchronous. OfflineConfigurationLoadListener makes the same status
            // decision as below after copying the stored configuration in, or refreshes when
            // loading fails.
            configurationStorage.loadConfiguration(new OfflineConfigurationLoadListener(this, requirement, whitelistedAccessory));
        }
        else {
            if (requirement.getUpdateRequirementStatus() == AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE) {
                Log.t(TAG, "offline configuration is up to date");
                finishUpdateCheck(requirement, whitelistedAccessory);
            }
            else {
                updateOfflineConfiguration(requirement, whitelistedAccessory);
            }
        }
    }

    /**
     * Package-visible so the offline listeners can call it; both outcomes of the fetch end in
     * finishUpdateCheck.
     */
    final void updateOfflineConfiguration(final DefaultAccessoryUpdateRequirement requirement, final WhitelistAccessory whitelistedAccessory) {

        Log.t(TAG, "check resulted in offline configuration update");
        offlineConfigurationFetchWorkflow.fetchConfiguration(new OfflineConfigurationUpdateListener(this, requirement, whitelistedAccessory));
    }

    /**
     * Single end point of the offline path. A device read error becomes the reported failure only
     * if the device-side comparison ran; otherwise the requirement is reported even if that read
     * failed.
     */
    final void finishUpdateCheck(DefaultAccessoryUpdateRequirement requirement, WhitelistAccessory whitelistedAccessory) {

        if (deviceConfigurationChecked && configurationError != null) {
            reportFailure(configurationError);
            return;
        }

        Log.t(TAG, "update requirements=" + requirement);
        reportResult(whitelistedAccessory, requirement);
    }

    /**
     * Stores the whitelist entry and the requirement on the accessory before returning it to IDLE
     * and notifying the listener, so the listener sees the updated accessory state.
     */
    protected final void reportResult(WhitelistAccessory whitelistedAccessory, DefaultAccessoryUpdateRequirement requirement) {
        getProfiler().setAccessoryIdentifier(whitelistedAccessory.getIdentifier());
        paymentAccessory.setWhitelistAccessory(whitelistedAccessory);

        paymentAccessory.setUpdateRequirement(requirement);

        paymentAccessory.propagateAccessoryState(AccessoryState.IDLE);

        if (listener != null) {
            listener.onAccessoryCheckUpdateSuccess(paymentAccessory, requirement);
        }
    }

    /**
     * Used for whitelist fetch errors, lookup errors, task faults and device read errors. No
     * requirement is stored on the accessory.
     */
    protected final void reportFailure(MposError error) {
        paymentAccessory.propagateAccessoryState(AccessoryState.IDLE);
        if(listener != null) {
            listener.onAccessoryCheckUpdateFailure(paymentAccessory, error);
        }
    }

}
