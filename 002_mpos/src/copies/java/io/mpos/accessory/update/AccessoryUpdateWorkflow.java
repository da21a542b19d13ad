/*
 * Updates a payment accessory through a fixed chain of steps: firmware, software, security keys,
 * configuration upload, configuration download, a server notification and a whitelist refresh.
 * Each step starts from the previous step's success callback, and every failure callback goes to
 * failUpdate. A component step runs only while the accessory's update requirement still lists that
 * component, and the step removes the component from the requirement once the device accepts it.
 * When the device reports that a restart is needed, the chain stops with restartRequired set. The
 * Otto bus subscription then re-enters runUpdate on the next CONNECTED event and skips the
 * components already cleared. updateStatus collects what was done for the server report, and
 * completeUpdate or failUpdate ends the run, unregisters from the bus and reports to the listener
 * after the idle screen is shown.
 */
package io.mpos.accessory.update;

import bolts.Continuation;
import bolts.Task;

import com.squareup.otto.Subscribe;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.workflow.AccessoryWorkflow;
import io.mpos.workflow.nfc.AccessoryHelper;
import io.mpos.accessory.callback.AccessoryKeysCallback;
import io.mpos.accessory.callback.AccessoryRequirementsCallback;
import io.mpos.accessory.callback.PaymentAccessoryRequirementsCallback;
import io.mpos.operations.AccessoryOperations;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class AccessoryUpdateWorkflow extends AccessoryWorkflow {
    private static final String TAG = "AccessoryUpdateWorkflow";

    /**
     * The device being updated. Its update requirement acts as the shared progress record: a
     * resumed run decides which steps remain by reading it again.
     */
    private final AbstractPaymentAccessory accessory;
    /**
     * Created only in startUpdate and not in runUpdate, so done flags and the encryption flag set
     * before a device restart survive into the resumed run and into the server report.
     */
    private UpdateStatus updateStatus;
    /**
     * May be null; completeUpdate and failUpdate check it before reporting.
     */
    public AccessoryUpdateListener listener;

    /**
     * Stays null when the lookup in the constructor throws. In that case the device steps still
     * run, and notifyServerOfUpdate then fails with ACCESSORY_NOT_WHITELISTED.
     */
    private WhitelistAccessory whitelistAccessory = null;
    /**
     * Set true only once every step has succeeded; runUpdate resets it, so a reconnect after a
     * device restart before that point resumes the chain.
     */
    private boolean finished = false;
    /**
     * Set by the firmware, software, key or configuration success callback when the device reports
     * restartNeeded. continueAfterDisconnect resumes only while this is true and clears it before
     * resuming.
     */
    private boolean restartRequired;
    /**
     * Selects whether startUpdate runs runUpdate through Task.callInBackground or on the calling
     * thread through Task.call.
     */
    private boolean background = true;
    /**
     * Set in startUpdate and used only for the elapsed-time logs in completeUpdate and failUpdate.
     */
    private long startTime;

    public AccessoryUpdateWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        super(provider);
        this.accessory = accessory;

        try {
            // The lookup can throw MposRuntimeException. It is caught so that construction still
            // succeeds and the missing whitelist entry surfaces only at the server notification.
            whitelistAccessory = this.provider.getResourceHandler().getWhitelistAccessoryForAccessory(this.accessory);
        } catch (MposRuntimeException e) {
            Log.d(TAG, "Whitelist accessory not available:" + e.getError().getInfo());
        }

        // Registering here means connection events arrive from construction onward. Events that
        // come before any restart request return at the restartRequired guard. The registration is
        // removed in completeUpdate and failUpdate.
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    public void connectionStateChanged(AccessoryConnectionStateChangedEvent event) {
        Log.t(TAG, "AccessoryConnectionStateChangedEvent received: " + event.getConnectionState());
        // Only CONNECTED is acted on. A device that restarts drops its connection and comes back,
        // and only the return matters.
        if (event.getConnectionState() == AccessoryConnectionState.CONNECTED) {
            continueAfterDisconnect();
        }
    }


    /**
     * Returns as soon as the task is started; the outcome reaches the listener through
     * completeUpdate or failUpdate.
     */
    public void startUpdate(AccessoryUpdateListener listener) {
        startTime = System.currentTimeMillis();
        this.listener = listener;

        /* prepare for update */
        UpdateStatus status = new UpdateStatus();
        status.setSoftware(new ComponentUpdateState());
        status.getSoftware().setDone(false);
        status.setFirmware(new ComponentUpdateState());
        status.getFirmware().setDone(false);
        status.setConfiguration(new ComponentUpdateState());
        status.getConfiguration().setDone(false);
        status.setEncryption(new EncryptionSelection());
        status.getEncryption().setEnabled(false);
        this.updateStatus = status;

        // The raw Callable delegates call to runTask, which runs the whole chain start and yields
        // null.
        Callable updateCallable = new Callable() {
            public Void runTask() {
                runUpdate();
                return null;
            }

            @Override
            public Object call() {
                return runTask();
            }
        };

        Task<Void> task;
        if (background) {
            task = Task.callInBackground(updateCallable);
        } else {
            task = Task.call(updateCallable);
        }
        // The task faults when runUpdate throws while it runs. This continuation wraps the task's
        // error in a DefaultMposError and sends it to failUpdate, so such an exception reaches the
        // listener like any step failure.
        task.continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    failUpdate(new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    /**
     * The entry point both for the first run and for every resume after a device restart.
     */
    private void runUpdate() {
        Log.t(TAG, "start");
        // The state is propagated again on each resume, so the accessory reads UPDATING for the
        // whole chain.
        accessory.propagateAccessoryState(AccessoryState.UPDATING);
        finished = false;

        // A null requirement means no check has run yet, so a check workflow runs first. Only its
        // check callbacks continue or fail this update; the two update callbacks do nothing here.
        if (accessory.getUpdateRequirement() == null) {
            Log.t(TAG, "getting update requirements before continuing update");
            new AccessoryUpdateCheckWorkflow(provider, accessory).start(
                    new AccessoryUpdateListener() {
                        @Override
                        public void onAccessoryUpdateSuccess(Accessory accessory) {
                        }

                        @Override
                        public void onAccessoryUpdateFailure(Accessory accessory, MposError error) {
                        }

                        @Override
                        public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {
                            Log.t(TAG, "got update requirements");
                            // checkFirmwareUpdate reads the requirement from the accessory again,
                            // not from this callback's argument.
                            checkFirmwareUpdate();
                        }

                        @Override
                        public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {
                            failUpdate(error);
                        }
                    });

        } else {
            checkFirmwareUpdate();
        }
    }

    /**
     * Called for each CONNECTED event; it resumes the chain only after a step has stopped it for a
     * restart.
     */
    private void continueAfterDisconnect() {
        Log.t(TAG, "continueAfterDisconnect" +
                " : done?" + finished +
                " connection state accessory=" + accessory.getConnectionState() +
                "requirement=" + accessory.getUpdateRequirement());
        // Nothing is resumed once the chain has finished or when no step asked for a restart, so
        // ordinary reconnects are ignored.
        if (finished || !restartRequired) {
            return;
        }

        // The accessory's own connection state is checked in addition to the event's, and the
        // resume waits until the accessory itself reports CONNECTED.
        if (accessory.getConnectionState() != AccessoryConnectionState.CONNECTED) {
            return;
        }

        // Cleared before runUpdate so that another CONNECTED event during the resumed run does not
        // start a second chain.
        restartRequired = false;
        runUpdate();
    }

    /**
     * The first component step. The software, security and configuration checks follow the same
     * pattern: skip to the next step when the requirement does not list the component; otherwise
     * show a prompt, fetch what to install and upload it.
     */
    private void checkFirmwareUpdate() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.FIRMWARE)) {
            checkSoftwareUpdate();
            return;
        }

        // The prompt must succeed before the firmware is requested. A prompt failure aborts the
        // whole update rather than only skipping this step.
        AccessoryHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                        fetchFirmwareRequirements();
                    }

                    @Override
                    public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                        failUpdate(error);
                    }
                },
                LocalizationPrompt.UPDATING_DEVICE_FIRMWARE_UPDATE);
    }

    /**
     * Asks the accessory processor for the firmware requirements to install and hands them
     * unchanged to uploadFirmware.
     */
    private void fetchFirmwareRequirements() {
        provider.getAccessoryProcessor().requestFirmware(
                accessory,
                new GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>>() {
                    @Override
                    public void onOperationSuccess(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> requirements) {
                        // now send firmware
                        uploadFirmware(requirements);
                    }

                    @Override
                    public void onOperationFailure(PaymentAccessory accessory, MposError error) {
                        failUpdate(error);
                    }
                }
        );

    }

    private void uploadFirmware(List<WhitelistAccessoryRequirement> firmware) {
        Log.t(TAG, "uploading firmware");

        accessory.getSystemModule().setFirmware(
                firmware, new SystemSetSoftwareListener() {
                    @Override
                    public void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> tags, boolean restartNeeded) {
                        Log.t(TAG, "uploading firmware done");

                        // clear the requirement
                        AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.FIRMWARE);
                        // Removing FIRMWARE from the requirement is what makes a resumed runUpdate
                        // skip this step; the done flag goes into the server report.
                        updateStatus.getFirmware().setDone(true);


                        // Example: the device reports restartNeeded, so restartRequired becomes
                        // true and nothing else runs. On the next CONNECTED event runUpdate starts
                        // again, firmware is no longer listed, and the chain goes straight to the
                        // software check.
                        if (restartNeeded) {
                            restartRequired = true;
                        } else {
                            checkSoftwareUpdate();
                        }
                    }

                    @Override
                    public void failure(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> tags, MposError error) {
                        Log.t(TAG, "uploading firmware failed");
                        failUpdate(error);
                    }
                }
        );

    }


    private void checkSoftwareUpdate() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.SOFTWARE)) {
            Log.d(TAG, "no software update required.");

            // With no software to install, the chain moves on to the key step.
            checkSecurityUpdate();

            return;
        }

        AccessoryHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                        fetchSoftwareRequirements();
                    }

                    @Override
                    public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                        failUpdate(error);
                    }
                },
                LocalizationPrompt.UPDATING_DEVICE_SOFTWARE_UPDATE);
    }

    /**
     * Asks the processor for the software requirements and hands them unchanged to uploadSoftware.
     */
    private void fetchSoftwareRequirements() {
        provider.getAccessoryProcessor().requestSoftware(accessory, new PaymentAccessoryRequirementsCallback() {

            @Override
            public void deliverRequirements(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> whitelistAccessoryRequirements) {
                // now send software
                uploadSoftware(whitelistAccessoryRequirements);
            }

            @Override
            public void deliverError(PaymentAccessory accessory, MposError error) {
                failUpdate(error);
            }
        });

    }

    private void uploadSoftware(List<WhitelistAccessoryRequirement> requirements) {
        Log.t(TAG, "uploading software");

        accessory.getSystemModule().setSoftware(
                requirements,
                new SystemSetSoftwareListener() {
                    @Override
                    public void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> tags, boolean restartNeeded) {
                        Log.t(TAG, "uploading software done");

                        // clear the requirement
                        AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.SOFTWARE);
                        // As with firmware, clearing SOFTWARE here lets a resumed run skip this
                        // step.
                        updateStatus.getSoftware().setDone(true);

                        // A restart stops the chain here; without one, the key step follows
                        // directly.
                        if (restartNeeded) {
                            restartRequired = true;
                        } else {
                            checkSecurityUpdate();
                        }
                    }

                    @Override
                    public void failure(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> tags, MposError error) {
                        failUpdate(error);
                    }
                }
        );

    }

    /**
     * Key injection has three stages: initialize encryption on the device, generate keys on the
     * processor from the data the device returned, then activate those keys on the device.
     */
    private void checkSecurityUpdate() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.SECURITY)) {
            Log.d(TAG, "no key update required.");
            checkConfigurationUpdate();
            return;
        }

        AccessoryHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                        initializeEncryption();
                    }

                    @Override
                    public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                        failUpdate(error);
                    }
                },
                LocalizationPrompt.UPDATING_DEVICE_KEY_INJECTION);
    }

    /**
     * The data map the device returns is passed unchanged to the key generation.
     */
    private void initializeEncryption() {
        accessory.getSecurityModule().initializeEncryption(new EncryptionInitializeListener() {
            @Override
            public void success(Accessory accessory, Map<String, Object> data) {
                fetchAccessoryKeys(data);
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                failUpdate(error);
            }
        });
    }

    private void fetchAccessoryKeys(Map<String, Object> data) {
        provider.getAccessoryProcessor().generateKeys(data, accessory, new AccessoryKeysCallback() {
            @Override
            public void deliverKeys(Accessory accessory, AccessoryKeys keys) {
                injectKeys(keys);
            }

            @Override
            public void deliverError(Accessory accessory, MposError error) {
                failUpdate(error);
            }
        });
    }

    private void injectKeys(AccessoryKeys accessoryKeys) {
        Log.t(TAG, "injecting keys=" + accessoryKeys);
        accessory.getSecurityModule().activateEncryption(accessoryKeys, new EncryptionActivateListener() {
            @Override
            public void success(Accessory accessory, EncryptionDetails encryptionDetails, boolean restartNeeded) {
                //clear requirement
                AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);
                // Keys injected in this run are the only source of enabled being true. Because
                // updateStatus is kept across a restart, the flag still holds in the resumed run.
                updateStatus.getEncryption().setEnabled(true);

                // A restart stops the chain here; without one, the configuration step follows.
                if (restartNeeded) {
                    restartRequired = true;
                } else {
                    checkConfigurationUpdate();
                }
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                failUpdate(error);
            }
        });
    }

    /**
     * When no configuration upload is needed, the chain goes straight to downloadConfiguration, so
     * the configuration is downloaded on every path that gets this far.
     */
    private void checkConfigurationUpdate() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.CONFIGURATION)) {
            Log.d(TAG, "no configuration update required");
            downloadConfiguration();
            return;
        }

        AccessoryHelper.showPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                        fetchConfigurationRequirements();
                    }

                    @Override
                    public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                        failUpdate(error);
                    }
                },
                LocalizationPrompt.UPDATING_DEVICE_CONFIGURATION_UPDATE);
    }

    /**
     * Asks the processor for the configuration to upload and hands it unchanged to
     * uploadConfiguration.
     */
    private void fetchConfigurationRequirements() {
        provider.getAccessoryProcessor().requestConfiguration(accessory, new AccessoryRequirementsCallback() {
            @Override
            public void deliverRequirements(Accessory accessory, List<WhitelistAccessoryRequirement> whitelistAccessoryRequirements) {
                uploadConfiguration(whitelistAccessoryRequirements);
            }

            @Override
            public void deliverError(Accessory accessory, MposError error) {
                failUpdate(error);
            }
        });
    }

    private void uploadConfiguration(List<WhitelistAccessoryRequirement> requirements) {
        Log.t(TAG, "uploading config");

        accessory.getSystemModule().setConfiguration(
                requirements,
                new SystemSetConfigurationListener() {
                    @Override
                    public void success(Accessory accessory, List<WhitelistAccessoryRequirement> tags, boolean restartNeeded) {
                        Log.t(TAG, "uploading config done");

                        // clear requirement
                        AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(AccessoryUpdateRequirementComponent.CONFIGURATION);
                        // Clearing CONFIGURATION lets a resumed run skip the upload, although the
                        // download still runs.
                        updateStatus.getConfiguration().setDone(true);

                        // After a restart the resumed run reaches downloadConfiguration through
                        // the skip branch of checkConfigurationUpdate.
                        if (restartNeeded) {
                            restartRequired = true;
                        } else {
                            downloadConfiguration();
                        }
                    }

                    @Override
                    public void failure(Accessory accessory, MposError error) {
                        failUpdate(error);
                    }
                }
        );
    }

    /**
     * Reads the configuration the device now holds. It is stored on the accessory and becomes the
     * configuration items in the server report, in place of the uploaded list.
     */
    private void downloadConfiguration() {
        Log.t(TAG, "downloading config");

        accessory.getSystemModule().getConfiguration(
                new SystemGetConfigurationListener() {
                    @Override
                    public void success(Accessory accessory, Set<ConfigurationItem> configurationItems) {
                        Log.t(TAG, "downloading config done");

                        // set this as current config on Accessory
                        AccessoryUpdateWorkflow.this.accessory.setCurrentConfiguration(configurationItems);
                        // The set is copied into an array of the same size; the order follows the
                        // set's iteration order.
                        updateStatus.getConfiguration().setItems(configurationItems.toArray(new ConfigurationItem[configurationItems.size()]));

                        // The final prompt is shown before the server is contacted; a prompt
                        // failure aborts the update.
                        showUpdatingPrompt();
                    }

                    @Override
                    public void failure(Accessory accessory, MposError error) {
                        failUpdate(error);
                    }
                }
        );
    }

    private void showUpdatingPrompt() {
        AccessoryHelper.showPrompt(
                accessory,
                new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                    @Override
                    public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                        notifyServerOfUpdate();
                    }

                    @Override
                    public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                        failUpdate(error);
                    }
                },
                LocalizationPrompt.UPDATING_DEVICE);
    }

    /**
     * Builds the final report from what the device reports and what the whitelist entry lists,
     * then sends it through the processor.
     */
    private void notifyServerOfUpdate() {
        Log.d(TAG, "Notify the server that we updated");

        // Items not set earlier are still null; the version the device reports is sent instead.
        // Example: a single item named "firmware" carrying getOsVersion().
        if (updateStatus.getFirmware().getItems() == null) {

            updateStatus.getFirmware().setItems(new ConfigurationItem[]{
                    new ConfigurationItem("firmware", accessory.getAccessoryDetails().getOsVersion(), null, null)
            });
        }

        // Same fallback as for firmware, here using the device's software version.
        if (updateStatus.getSoftware().getItems() == null) {
            updateStatus.getSoftware().setItems(new ConfigurationItem[]{
                    new ConfigurationItem("software", accessory.getAccessoryDetails().getSoftwareVersion(), null, null)
            });
        }

        // Checked only after the fallbacks are set, so the device steps have already run when a
        // missing whitelist entry fails the update.
        if (whitelistAccessory == null) {
            failUpdate(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
            return;
        }

        // The version comes from the whitelist entry. A non-null required list then replaces the
        // fallback items; for example, two required software entries replace the single fallback
        // "software" item with two items.
        updateStatus.getSoftware().setVersion(whitelistAccessory.getSoftwareVersion());
        if (whitelistAccessory.getRequiredSoftware() != null) {
            applyConfigurationItems(updateStatus.getSoftware(),
                    whitelistAccessory.getRequiredSoftware());
        }

        updateStatus.getFirmware().setVersion(whitelistAccessory.getFirmwareVersion());
        if (whitelistAccessory.getRequiredFirmware() != null) {
            applyConfigurationItems(updateStatus.getFirmware(),
                    whitelistAccessory.getRequiredFirmware());
        }

        // Configuration receives only a version here; its items stay as downloaded.
        updateStatus.getConfiguration().setVersion(whitelistAccessory.getConfigurationVersion());

        // The encryption types reflect the device's current encryption details whether or not keys
        // were injected in this run.
        updateEncryptionStatus(updateStatus.getEncryption(), accessory.getEncryptionDetails());

        // Only server acceptance moves on to the whitelist refresh; a rejection fails the update.
        provider.getAccessoryProcessor().notifyAccessoryWasUpdated(accessory, updateStatus, new GenericOperationSuccessFailureListener<Void, Void>() {
            @Override
            public void onOperationSuccess(Void operation, Void param) {
                refreshWhitelist();
            }

            @Override
            public void onOperationFailure(Void operation, MposError error) {
                failUpdate(error);
            }
        });
    }

    /**
     * Clears the cached whitelist for this merchant identifier and fetches it again. The fetched
     * set is not used here; success only completes the update.
     */
    private void refreshWhitelist() {
        provider.getResourceHandler().getWhitelistCache().clear(provider.getProviderOptions().getMerchantIdentifier());

        provider.getAccessoryProcessor().fetchWhitelistAccessories(new GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>>() {
            @Override
            public void onOperationFailure(AccessoryOperations operation, MposError error) {
                failUpdate(error);
            }

            @Override
            public void onOperationSuccess(AccessoryOperations operation, Set<WhitelistAccessory> whitelistAccessories) {
                markUpdateComplete();
            }
        });
    }

    private void markUpdateComplete() {
        Log.d(TAG, "all successful");

        // Setting finished stops continueAfterDisconnect from resuming this chain again.
        finished = true;
        // By now the requirement has had each performed component removed; its status is set so
        // the accessory reports no pending update.
        accessory.getUpdateRequirement().setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE);

        completeUpdate();
    }

    /**
     * Example: generic READY, PIN not ready and SRED READY gives the set {GENERIC, SRED}.
     */
    private void updateEncryptionStatus(EncryptionSelection result, EncryptionDetails state) {
        // Starting from an empty set means that when no state is READY the result is an empty set,
        // not null.
        EnumSet<EncryptionSelection.EncryptionType> types = EnumSet.noneOf(EncryptionSelection.EncryptionType.class);
        if (state.getGenericState() == EncryptionDetailsState.READY) {
            types.add(EncryptionSelection.EncryptionType.GENERIC);
        }
        if (state.getPinState() == EncryptionDetailsState.READY) {
            types.add(EncryptionSelection.EncryptionType.PIN);
        }
        if (state.getSredState() == EncryptionDetailsState.READY) {
            types.add(EncryptionSelection.EncryptionType.SRED);
        }

        result.setTypes(types);
    }

    /**
     * Converts each requirement into a ConfigurationItem with name, version, SHA-256 and
     * signature, keeping the source order. The array is sized to source.size(), so an empty list
     * gives an empty array.
     */
    private void applyConfigurationItems(ComponentUpdateState target, List<WhitelistAccessoryRequirement> source) {
        ConfigurationItem[] items = new ConfigurationItem[source.size()];

        int j = 0;
        for (WhitelistAccessoryRequirement whitelistTag : source) {
            ConfigurationItem i = new ConfigurationItem(whitelistTag.getName(), whitelistTag.getVersion(),
                    whitelistTag.getSha256(),
                    whitelistTag.getSignature() != null ? new String(whitelistTag.getSignature()) : null);
            items[j++] = i;

        }
        target.setItems(items);
    }

    // notify the listener about the completed update
    protected void completeUpdate() {
        // Called only from markUpdateComplete, after the server notification and the whitelist
        // refresh have succeeded.
        Log.t(TAG, "overallSuccess elapsed time=" + (System.currentTimeMillis() - startTime));

        // The accessory returns to IDLE before the idle screen is requested and before the
        // listener hears of the result.
        accessory.propagateAccessoryState(AccessoryState.IDLE);

        // After this no CONNECTED event reaches this workflow, so nothing can resume the chain.
        BusProvider.getInstance().unregister(this);

        // show idle screen prior to delivering response
        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory accessory) {
                // The listener receives the workflow's accessory field, not the callback's
                // argument.
                if (listener != null) {
                    listener.onAccessoryUpdateSuccess(AccessoryUpdateWorkflow.this.accessory);
                }
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                if (listener != null) {
                    // an idle screen failure still reports success
                    listener.onAccessoryUpdateSuccess(AccessoryUpdateWorkflow.this.accessory);
                }
            }
        });
    }

    /**
     * Reached from any step's failure callback, from a faulted start task and from a missing
     * whitelist entry. It mirrors completeUpdate: the accessory is set to IDLE, the workflow
     * leaves the bus, and the listener is told after the idle screen.
     */
    protected void failUpdate(final MposError error) {
        Log.t(TAG, "overallFailure elapsed time=" + (System.currentTimeMillis() - startTime));

        accessory.propagateAccessoryState(AccessoryState.IDLE);

        BusProvider.getInstance().unregister(this);

        // show idle screen prior to delivering response
        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory paymentAccessory) {
                if (listener != null) {
                    listener.onAccessoryUpdateFailure(AccessoryUpdateWorkflow.this.accessory, error);
                }
            }

            @Override
            public void failure(Accessory paymentAccessory, MposError displayError) {
                // The display error is dropped; the listener receives the error that failed the
                // update.
                if (listener != null) {
                    listener.onAccessoryUpdateFailure(AccessoryUpdateWorkflow.this.accessory, error);
                }
            }
        });
    }


}
