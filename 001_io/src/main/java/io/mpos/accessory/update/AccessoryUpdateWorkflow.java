/*
 * Drives an accessory update as a chain of asynchronous steps: firmware, software, encryption keys
 * and configuration are each updated only when the update requirement names them. The device
 * configuration is then read back, the collected results are sent to the server and the whitelist
 * is reloaded. Each step passes a callback object from this package that holds the workflow, and
 * that callback calls the next step, or overallFailure on error. The UpdateContext in
 * componentStates gathers what the steps did and goes to the server at the end. When an upload
 * callback reports its completion flag, the chain stops and a CONNECTED event from the bus reruns
 * it from startWorkflow; each step then tests the requirement again, and finished uploads have
 * already removed their component from it.
 */
package io.mpos.accessory.update;

import bolts.Continuation;
import bolts.Task;

import com.squareup.otto.Subscribe;

import io.mpos.accessory.workflow.AccessoryWorkflowBase;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.processing.PaymentOperations;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.workflow.magstripe.PaymentWorkflowHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class AccessoryUpdateWorkflow extends AccessoryWorkflowBase {

    /**
     * The step callbacks in this package read these package-private fields through the workflow
     * they hold.
     */
    final AbstractPaymentAccessory accessory;
    final PaymentOperations paymentOperations;
    final ProviderOptions providerOptions;
    private final AccessoryUpdateCheckWorkflow updateChecker;
    final WhitelistCache whitelistCache;
    // When false, the workflow runs on the calling thread instead of a background task.
    private boolean runInBackground = true;
    /**
     * Both end paths check it for null, so without a listener the update still runs but reports to
     * no one.
     */
    public AccessoryUpdateListener updateListener;
    /**
     * Set to true only once the whole update has succeeded. While it is false, a CONNECTED event
     * restarts the step chain if an upload stopped it for a device restart.
     */
    boolean finished;
    /**
     * Set by an upload callback whose completion flag is true, which stops the chain until a
     * reconnect; continueAfterConnect clears it before rerunning.
     */
    boolean restartRequired;
    /**
     * Created by startUpdate and not reset by startWorkflow, so marks made before a restart
     * survive into the rerun and into the final report.
     */
    UpdateContext componentStates;
    /**
     * Feeds only the elapsed-time logs; a start at 1000 ms and a failure at 4500 ms logs 3500.
     */
    long startTimeMillis;

    public AccessoryUpdateWorkflow(final PaymentOperations paymentOperations, final Configuration configuration,
                                   final WhitelistCache whitelistCache, final ProviderOptions providerOptions, final AbstractPaymentAccessory accessory,
                                   final AccessoryUpdateCheckWorkflow updateChecker) {
        this.accessory = accessory;
        this.paymentOperations = paymentOperations;
        this.whitelistCache = whitelistCache;
        this.providerOptions = providerOptions;
        this.updateChecker = updateChecker;
        // Registering here lets CONNECTED events reach connectionStateChanged; both end paths
        // unregister, so an ended update ignores reconnects.
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    public final void connectionStateChanged(final AccessoryConnectionStateChangedEvent event) {
        Log.t("AccessoryUpdateWorkflow", "AccessoryConnectionStateChangedEvent received: " + event.getConnectionState());
        if (event.getConnectionState() == AccessoryConnectionState.CONNECTED) {
            continueAfterConnect();
        }
    }

    private void continueAfterConnect() {
        Log.t("AccessoryUpdateWorkflow", "continueAfterDisconnect : done?" + finished
                + " connection state accessory=" + accessory.getConnectionState()
                + "requirement=" + accessory.getUpdateRequirement());
        // The accessory's own connection state is checked as well as the event's, and an ended
        // update, or one not waiting on a restart, ignores the event.
        if (!finished && restartRequired && accessory.getConnectionState() == AccessoryConnectionState.CONNECTED) {
            // Cleared before rerunning so a repeated CONNECTED event does not start a second
            // chain.
            restartRequired = false;
            startWorkflow();
        }
    }

    public final void startUpdate(final AccessoryUpdateListener listener) {
        startTimeMillis = System.currentTimeMillis();
        updateListener = listener;
        // All three configuration records start invalid and encryption starts as not required;
        // each upload callback flips only its own part, so skipped components keep these values in
        // the report.
        final UpdateContext context = new UpdateContext();
        context.setPinConfig(new ConfigurationInfo());
        context.getPinConfig().setValid(false);
        context.setSredConfig(new ConfigurationInfo());
        context.getSredConfig().setValid(false);
        context.setGenericConfig(new ConfigurationInfo());
        context.getGenericConfig().setValid(false);
        context.setRequirements(new EncryptionRequirements());
        context.getRequirements().setRequired(false);
        componentStates = context;

        final Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() {
                startWorkflow();
                return null;
            }
        };

        // Only the background branch attaches a continuation that turns a cancelled or faulted
        // task into overallFailure.
        if (!runInBackground) {
            Task.call(callable);
        } else {
            Task.callInBackground(callable)
                    .continueWith(new Continuation<Void, Object>() {
                        @Override
                        public Object then(Task<Void> task) throws Exception {
                            // This catches only exceptions thrown while startWorkflow runs in the
                            // task; errors reported later by step callbacks reach overallFailure
                            // on their own.
                            if (task.isCancelled() || task.isFaulted()) {
                                overallFailure(new DefaultMposError(task.getError()));
                            }
                            return null;
                        }
                    });
        }


    }

    /**
     * Used for the first run and for each rerun after reconnect; every check step reads the update
     * requirement, so it is fetched first when the accessory has none.
     */
    private void startWorkflow() {
        Log.t("AccessoryUpdateWorkflow", "start");
        accessory.propagateAccessoryState(AccessoryState.UPDATING);
        finished = false;

        if (accessory.getUpdateRequirement() == null) {
            Log.t("AccessoryUpdateWorkflow", "getting update requirements before continuing update");
            updateChecker.start(new AccessoryUpdateListener() {
                @Override
                public void onAccessoryUpdateSuccess(final Accessory accessory) {

                }

                @Override
                public void onAccessoryUpdateFailure(final Accessory accessory, final MposError error) {

                }

                @Override
                public void onAccessoryCheckUpdateSuccess(final Accessory accessory, final AccessoryUpdateRequirement accessoryUpdateRequirement) {
                    Log.t("AccessoryUpdateWorkflow", "got update requirements");
                    // checkFirmware reads the requirement without a null check, so this path
                    // relies on the checker having set it on the accessory.
                    checkFirmware();
                }

                @Override
                public void onAccessoryCheckUpdateFailure(final Accessory accessory, final MposError error) {
                    overallFailure(error);
                }
            });
        } else {
            checkFirmware();
        }

    }

    /**
     * First step: with FIRMWARE required it shows the firmware prompt, fetches the firmware and
     * lets FirmwareFetchListener upload it; otherwise it goes straight to checkSoftware.
     */
    private void checkFirmware() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.FIRMWARE)) {
            checkSoftware();
        } else {

            PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
                @Override
                public void onOperationSuccess(final Object o, final Object o2) {
                    paymentOperations.fetchRequirementsResult(accessory, new FirmwareFetchListener(AccessoryUpdateWorkflow.this));
                }

                @Override
                public void onOperationFailure(final Object o, final MposError error) {
                    overallFailure(error);
                }
            }, LocalizationPrompt.UPDATING_DEVICE_FIRMWARE_UPDATE);

        }
    }

    /**
     * Same pattern for SOFTWARE, called directly or by FirmwareUploadListener; without a software
     * requirement it moves on to checkSecurity.
     */
    final void checkSoftware() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.SOFTWARE)) {
            Log.d("AccessoryUpdateWorkflow", "no software update required.");
            checkSecurity();
        } else {
            PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
                @Override
                public void onOperationSuccess(final Object o, final Object o2) {

                    paymentOperations.fetchRequirementsCallback(accessory, new SoftwareFetchListener(AccessoryUpdateWorkflow.this));
                }

                @Override
                public void onOperationFailure(final Object o, final MposError error) {
                    overallFailure(error);

                }
            }, LocalizationPrompt.UPDATING_DEVICE_SOFTWARE_UPDATE);
        }
    }

    /**
     * After the key prompt, KEY_LOADING fetches keys for KeyLoadListener to activate, while
     * KEY_GENERATION first initializes encryption on the device and EncryptionInitListener gets
     * keys for that data; both paths end in KeyActivationListener, which continues with
     * checkConfiguration.
     */
    final void checkSecurity() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.SECURITY)) {
            Log.d("AccessoryUpdateWorkflow", "no key update required.");
            checkConfiguration();
        } else {
            PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
                @Override
                public void onOperationSuccess(final Object o, final Object o2) {
                    switch (accessory.getEncryptionKeyInjectionStrategy()) {
                        case KEY_LOADING:
                            paymentOperations
                                    .fetchKeys(accessory, new KeyLoadListener(AccessoryUpdateWorkflow.this));
                            break;
                        case KEY_GENERATION:
                            accessory.getSecurityModule().initializeEncryption(new EncryptionInitListener(AccessoryUpdateWorkflow.this));
                            break;
                        case NOT_SUPPORTED:
                            // This path throws from inside the prompt callback instead of calling
                            // overallFailure.
                            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY,
                                    "This accessory does not support key injection");
                    }
                }

                @Override
                public void onOperationFailure(final Object o, final MposError error) {
                    overallFailure(error);

                }
            }, LocalizationPrompt.UPDATING_DEVICE_KEY_INJECTION);


        }
    }


    /**
     * Either way the chain reaches downloadConfiguration: directly when CONFIGURATION is not
     * required, otherwise after ConfigFetchListener and ConfigUploadListener have uploaded it.
     */
    final void checkConfiguration() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.CONFIGURATION)) {
            Log.d("AccessoryUpdateWorkflow", "no configuration update required");
            downloadConfiguration();
        } else {
            PaymentWorkflowHelper.displayPrompt(accessory, new GenericOperationSuccessFailureListener() {
                @Override
                public void onOperationSuccess(final Object o, final Object o2) {
                    paymentOperations.fetchRequirements(accessory, new ConfigFetchListener(AccessoryUpdateWorkflow.this));

                }

                @Override
                public void onOperationFailure(final Object o, final MposError error) {
                    overallFailure(error);

                }
            }, LocalizationPrompt.UPDATING_DEVICE_CONFIGURATION_UPDATE);

        }
    }

    /**
     * Reads the device's current configuration, stores it on the accessory and as the generic
     * items in componentStates, then shows the UPDATING_DEVICE prompt whose success continues in
     * UpdateDeviceListener.
     */
    final void downloadConfiguration() {
        Log.t("AccessoryUpdateWorkflow", "downloading config");
        accessory.getSystemModule().getConfiguration(new SystemGetConfigurationListener() {
            @Override
            public void success(final Accessory accessory, final Set<ConfigurationItem> configuration) {
                Log.t("AccessoryUpdateWorkflow", "downloading config done");
                // AccessoryUpdateWorkflow.this is needed because the callback's parameter named
                // accessory hides the field.
                AccessoryUpdateWorkflow.this.accessory.setCurrentConfiguration(configuration);
                componentStates.getGenericConfig().setItems(configuration.toArray(new ConfigurationItem[configuration.size()]));
                PaymentWorkflowHelper.displayPrompt(AccessoryUpdateWorkflow.this.accessory, new UpdateDeviceListener(AccessoryUpdateWorkflow.this), LocalizationPrompt.UPDATING_DEVICE);
            }

            @Override
            public void failure(final Accessory accessory, final MposError error) {
                overallFailure(error);
            }
        });
    }

    /**
     * Replaces info's items with one ConfigurationItem per requirement, in list order, carrying
     * name, version, SHA-256 and the signature as a String, or null when it has none; an empty
     * list still replaces earlier items with an empty array.
     */
    static void setComponentItems(final ConfigurationInfo info, List<WhitelistAccessoryRequirement> requirements) {
        List<ConfigurationItem> pinItems = new ArrayList<ConfigurationItem>();
        for (final WhitelistAccessoryRequirement r : requirements) {
            pinItems.add(new ConfigurationItem(r.getName(), r.getVersion(), r.getSha256(), r.getSignature() != null ? new String(r.getSignature()) : null));
        }
        info.setItems(pinItems.toArray(new ConfigurationItem[pinItems.size()]));
    }

    /**
     * Ends the update on any error: the accessory returns to IDLE, the bus registration is dropped
     * so reconnects stop restarting the chain, and the idle screen is shown; the listener then
     * gets the original error whether or not the screen appeared.
     */
    protected final void overallFailure(final MposError error) {
        Log.t("AccessoryUpdateWorkflow", "overallFailure elapsed time=" + (System.currentTimeMillis() - startTimeMillis));
        this.accessory.propagateAccessoryState(AccessoryState.IDLE);
        BusProvider.getInstance().unregister(this);
        // Keeps the update error reachable inside failure(), whose own parameter named error hides
        // the outer one.
        final MposError updateError = error;
        this.accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(final Accessory accessory) {
                if (updateListener != null) {
                    updateListener.onAccessoryUpdateFailure(AccessoryUpdateWorkflow.this.accessory, error);
                }
            }

            @Override
            public void failure(final Accessory accessory, final MposError error) {
                if (updateListener != null) {
                    updateListener.onAccessoryUpdateFailure(AccessoryUpdateWorkflow.this.accessory, updateError);
                }
            }
        });

    }

    /**
     * Success counterpart of overallFailure, called by OverallSuccessListener after it sets
     * finished; IdleScreenSuccessListener then reports to the listener.
     */
    final void overallSuccess() {
        Log.t("AccessoryUpdateWorkflow", "overallSuccess elapsed time=" + (System.currentTimeMillis() - startTimeMillis));
        this.accessory.propagateAccessoryState(AccessoryState.IDLE);
        BusProvider.getInstance().unregister(this);
        this.accessory.getDisplayModule().displayIdleScreen(new IdleScreenSuccessListener(this));
    }
}
