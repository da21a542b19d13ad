/*
 * Runs system operations on a Miura payment accessory by chaining device commands through handler
 * objects. Each step builds a chain handler with a callback and registers it through
 * addAndSetupChainHandler. When the callback fires, it removes that handler and then either starts
 * the next step or notifies the caller's listener. Information is read in three steps: general
 * info, device info, then extended info when the software version allows it. Configuration reads
 * the keys first, then runs two read handlers. Updates upload files and then restart the device,
 * while initialize aborts any transaction before initializing.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.miura.AccessoryFileUploader;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.AbortTransactionHandler;
import io.mpos.accessories.miura.chain.ChainHandler;
import io.mpos.accessories.miura.chain.GetConfigurationHandler;
import io.mpos.accessories.miura.chain.GetDeviceInfoHandler;
import io.mpos.accessories.miura.chain.GetExtendedDeviceInfoHandler;
import io.mpos.accessories.miura.chain.GetInformationHandler;
import io.mpos.accessories.miura.chain.InitializeHandler;
import io.mpos.accessories.miura.chain.ReadConfigurationHandler;
import io.mpos.accessories.miura.chain.ReadSetConfigurationHandler;
import io.mpos.accessories.miura.chain.RestartHandler;
import io.mpos.accessories.miura.chain.callback.ChainDetailsCallback;
import io.mpos.accessories.miura.chain.callback.ChainOperationCallback;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method casts the inherited mAccessory to MiuraPaymentAccessory, so any other
 * PaymentAccessory fails with a ClassCastException at the first operation, not at construction.
 */
public class MiuraSystemModule extends AbstractSystemModule {

    /**
     * Holds the uploader of the most recent update; each performUpdate call replaces it with a new
     * instance.
     */
    private AccessoryFileUploader updater;

    /**
     * Passes the accessory to the superclass; the methods below reach it only through the
     * inherited mAccessory.
     */
    public MiuraSystemModule(PaymentAccessory accessory) {
        super(accessory);
    }

    /**
     * Returns as soon as the first handler is registered; the result reaches the listener only
     * through the callbacks, after getDeviceInfo and getExtendedInformation have run in turn.
     */
    @Override
    public void getInformation(final SystemGetInformationListener listener) {
        GetInformationHandler getInformationHandler = new GetInformationHandler(((MiuraPaymentAccessory)mAccessory),
                new ChainDetailsCallback() {
                    @Override
                    public void onSuccess(final ChainHandler chainHandler, Map<String, String> details) {
                        String serialNumber = details.get("serialNumber");
                        // left-pad short serial numbers with zeros to nine characters
                        if (serialNumber.length() < 9) {
                            // Prepends nine zeros and cuts off as many leading characters as the
                            // serial is long, e.g. "12345" gives "00000000012345", and
                            // substring(5) yields "000012345". Serials of nine or more characters
                            // pass unchanged.
                            serialNumber = ("000000000" + serialNumber).substring(serialNumber.length());
                        }
                        String osVersion = details.get("osVersion");
                        String mpiVersion = details.get("mpiVersion");
                        String deviceType = details.get("deviceType");

                        // This details object is built once here and carried unchanged through the
                        // later steps to listener.success.
                        final DefaultAccessoryDetails defaultAccessoryDetails = new DefaultAccessoryDetails(serialNumber, osVersion, mpiVersion, deviceType);
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);

                        // The finished handler is removed before the next step is registered, so
                        // each step's handler is gone before its successor starts.
                        getDeviceInfo(listener, defaultAccessoryDetails);
                    }

                    @Override
                    public void onFailure(final ChainHandler chainHandler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        // The handler's own error is forwarded as is; later steps are not started.
                        listener.failure(mAccessory, error);
                    }
                });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(getInformationHandler);
    }

    /**
     * Starts a three-step chain: fetch the configuration map, then run ReadConfigurationHandler
     * and ReadSetConfigurationHandler, and finally report success.
     */
    @Override
    public void getConfiguration(final SystemGetConfigurationListener listener) {
        GetConfigurationHandler getInformationHandler = new GetConfigurationHandler(((MiuraPaymentAccessory)mAccessory),
                new ChainDetailsCallback() {
                    @Override
                    public void onSuccess(ChainHandler handler, Map<String, String> configuration) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                        // Only the map's keys travel on to the listener; the values returned by
                        // the handler are dropped here.
                        readConfiguration(configuration.keySet(), listener);
                    }

                    @Override
                    public void onFailure(ChainHandler handler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                        listener.failure(mAccessory, error);
                    }
                });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(getInformationHandler);
    }

    /**
     * Uploads the configuration files and restarts the device. Success is reported, with the flag
     * true, only after the restart succeeds.
     */
    @Override
    public void setConfiguration(final List<WhitelistAccessoryRequirement> config, final SystemSetConfigurationListener systemSetConfigurationListener) {
        // This call passes a SuccessFailureListener, so it resolves to the private overload that
        // does the upload itself.
        performUpdate(config, LocalizationPrompt.UPDATING_DEVICE_CONFIGURATION_UPDATE, new SuccessFailureListener() {
            @Override
            public void onSuccess(Object object) {
                RestartHandler handler = new RestartHandler(((MiuraPaymentAccessory) mAccessory), new ChainOperationCallback() {
                    @Override
                    public void onSuccess(ChainHandler handler) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                        systemSetConfigurationListener.success(mAccessory, config, true);
                    }

                    @Override
                    public void onFailure(ChainHandler handler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                        systemSetConfigurationListener.failure(mAccessory, error);
                    }
                });
                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(handler);
            }

            @Override
            public void onFailure(MposError error) {
                // The uploader's error is replaced by a generic ACCESSORY_ERROR, unlike the
                // software path, which forwards the original error. No restart is attempted.
                systemSetConfigurationListener.failure(mAccessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            }
        });
    }

    /**
     * Software and firmware updates differ only in the prompt shown on the device during the
     * upload.
     */
    @Override
    public void setSoftware(final List<WhitelistAccessoryRequirement> whitelist, SystemSetSoftwareListener listener) {
       performUpdate(whitelist, LocalizationPrompt.UPDATING_DEVICE_SOFTWARE_UPDATE, listener);
    }

    @Override
    public void setFirmware(final List<WhitelistAccessoryRequirement> whitelist, SystemSetSoftwareListener listener) {
        performUpdate(whitelist, LocalizationPrompt.UPDATING_DEVICE_FIRMWARE_UPDATE, listener);
    }

    /**
     * Adapts a SystemSetSoftwareListener to the SuccessFailureListener the uploader expects. It
     * also adds the restart step, so the caller hears of success only after both the upload and
     * the restart have finished.
     */
    private void performUpdate(final List<WhitelistAccessoryRequirement> whitelist, LocalizationPrompt updatePrompt,
                               final SystemSetSoftwareListener listener) {
        performUpdate(whitelist, updatePrompt, new SuccessFailureListener() {
            @Override
            public void onSuccess(Object object) {
                RestartHandler handler = new RestartHandler(((MiuraPaymentAccessory) mAccessory), new ChainOperationCallback() {
                    @Override
                    public void onSuccess(ChainHandler handler) {
                        (( MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                        listener.success(mAccessory, whitelist, true);
                    }

                    @Override
                    public void onFailure(ChainHandler handler, MposError error) {
                        (( MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                        // A restart failure is reported with the same whitelist as an upload
                        // failure, so the caller cannot tell from the arguments which stage
                        // failed.
                        listener.failure(mAccessory, whitelist, error);
                    }
                });
                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(handler);
            }

            @Override
            public void onFailure(MposError error) {
                // When the upload fails, the restart is skipped and the uploader's error is
                // forwarded unchanged.
                listener.failure(mAccessory, whitelist, error);
            }
        });
    }

    /**
     * Builds the prompt lines, queues one file per requirement and starts the upload. The listener
     * receives the uploader's outcome.
     */
    private void performUpdate(List<WhitelistAccessoryRequirement> whitelist, LocalizationPrompt updatePrompt,
                                   SuccessFailureListener listener) {
        // The prompt is localized for the accessory's locale and centered to the display module's
        // line width, so the text fits the device screen.
        String[] localizedStrings = LocalizationServer.getInstance().getCenteredLocalizationArray(mAccessory.getLocale(),
                    mAccessory.getDisplayModule().getLineWidth(), updatePrompt, new String[] { null});

        // Whatever length the localization returns, the array goes through the helper with size 4
        // before the uploader receives it.
        localizedStrings = Helper.ensureStringArrayWithSize(localizedStrings, 4);

        updater = new AccessoryFileUploader(((MiuraPaymentAccessory) mAccessory), localizedStrings, listener);
        // Files are queued in whitelist order, and all of them are added before start is called.
        for (WhitelistAccessoryRequirement requirement : whitelist) {
            AccessoryFile file = new AccessoryFile(requirement.getName(), requirement.getData());
            updater.addFile(file);
        }
        updater.start();
    }

    /**
     * The transaction abort must succeed before initialization runs. If the abort fails,
     * InitializeHandler is never created and the listener gets the abort's error.
     */
    @Override
    public void initialize(final SystemInitializeListener listener) {
        AbortTransactionHandler abort = new AbortTransactionHandler(((MiuraPaymentAccessory)mAccessory), new ChainOperationCallback() {
            @Override
            public void onSuccess(ChainHandler handler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                InitializeHandler initialize = new InitializeHandler(((MiuraPaymentAccessory)mAccessory),
                        new ChainOperationCallback() {
                            @Override
                            public void onSuccess(ChainHandler handler) {
                                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                                listener.success(mAccessory);
                            }

                            @Override
                            public void onFailure(ChainHandler handler, MposError error) {
                                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                                listener.failure(mAccessory, error);
                            }
                        });

            ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(initialize);
        }

            @Override
            public void onFailure(ChainHandler handler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                listener.failure(mAccessory, error);
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(abort);
    }

    /**
     * A single-step chain: the restart handler's outcome goes straight to the listener.
     */
    @Override
    public void restart(final SystemRestartListener listener) {
        RestartHandler handler = new RestartHandler(((MiuraPaymentAccessory) mAccessory), new ChainOperationCallback() {
            @Override
            public void onSuccess(ChainHandler handler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                listener.success(mAccessory);
            }

            @Override
            public void onFailure(ChainHandler handler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                listener.failure(mAccessory, error);
            }
        });
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(handler);
    }

    /**
     * Second step of getInformation; the callback carries no data, so the details from the first
     * step are passed on untouched.
     */
    private void getDeviceInfo(final SystemGetInformationListener listener, final AccessoryDetails details) {
        GetDeviceInfoHandler getDeviceInfoHandler = new GetDeviceInfoHandler(((MiuraPaymentAccessory) mAccessory), new ChainOperationCallback() {
            @Override
            public void onSuccess(ChainHandler handler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                getExtendedInformation(listener, details);
            }

            @Override
            public void onFailure(ChainHandler handler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                listener.failure(mAccessory, error);
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(getDeviceInfoHandler);
    }

    /**
     * Last step of getInformation. Whether it sends another command depends on a string comparison
     * of the software version.
     */
    private void getExtendedInformation(final SystemGetInformationListener listener, final AccessoryDetails details) {
        // extended device information is only offered from software version 1-30 on
        if ("1-30".compareToIgnoreCase(details.getSoftwareVersion()) > 0) {
            new StringBuilder("extended device info=1-30 current=").append(details.getSoftwareVersion())
                    .append(" not available. we are done.");
            // Both branches report AccessoryType.UNKNOWN and the same details object; the extended
            // handler's result is not merged into details here.
            listener.success(mAccessory, details, AccessoryType.UNKNOWN);
            return;
        }
        new StringBuilder("extended device info=1-30 current=").append(details.getSoftwareVersion())
                .append(" available. getting extended info.");
        GetExtendedDeviceInfoHandler getExtendedDeviceInfoHandler = new GetExtendedDeviceInfoHandler(((MiuraPaymentAccessory) mAccessory), new ChainOperationCallback() {
            @Override
            public void onSuccess(ChainHandler handler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                listener.success(mAccessory, details, AccessoryType.UNKNOWN);
            }

            @Override
            public void onFailure(ChainHandler handler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                listener.failure(mAccessory, error);
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(getExtendedDeviceInfoHandler);
    }

    /**
     * Second step of getConfiguration; the key set is only passed through, and the handler's
     * success moves on to readSetConfiguration.
     */
    private void readConfiguration(final Set<String> configurations, final SystemGetConfigurationListener listener) {
        ReadConfigurationHandler readConfigurationHandler = new ReadConfigurationHandler(((MiuraPaymentAccessory) mAccessory), new ChainOperationCallback() {
            @Override
            public void onSuccess(ChainHandler handler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                readSetConfiguration(configurations, listener);
            }

            @Override
            public void onFailure(ChainHandler handler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                listener.failure(mAccessory, error);
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(readConfigurationHandler);
    }

    /**
     * Final step of getConfiguration. On success, the listener receives the key set captured from
     * GetConfigurationHandler, not data from these read handlers.
     */
    private void readSetConfiguration(final Set<String> configurations, final SystemGetConfigurationListener listener) {
        ReadSetConfigurationHandler readSetConfigurationHandler = new ReadSetConfigurationHandler(((MiuraPaymentAccessory) mAccessory), new ChainOperationCallback() {
            @Override
            public void onSuccess(ChainHandler handler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                listener.success(mAccessory, configurations);
            }

            @Override
            public void onFailure(ChainHandler handler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(handler);
                listener.failure(mAccessory, error);
            }
        });

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(readSetConfigurationHandler);
    }

}
