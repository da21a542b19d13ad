/*
 * Carries out the shared system-module operations for a VIPA accessory by adding handlers to the
 * handler chain and turning their callbacks into listener calls. Initialization polls the device
 * first and sets the device clock only when the poll succeeds, and each step's handler is removed
 * from the chain before the listener hears the outcome. Configuration, software and firmware files
 * all go through one whitelist uploader, and a finished upload is reported as a failure carrying
 * ACCESSORY_REQUIRES_RESTART. Accessory information comes from a details handler, while the
 * configuration query answers with an empty set without contacting the device.
 */
package io.mpos.accessories.vipa.modules;

import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.VipaPaymentAccessory;
import io.mpos.accessories.vipa.commands.GenerateDetailsStep;
import io.mpos.accessories.vipa.commands.PollStep;
import io.mpos.accessories.vipa.commands.VipaAccessoryDetailsHandler;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.commands.VipaOnlineAuthorisationHandler;
import io.mpos.accessories.vipa.operations.callbacks.ActionListener;
import io.mpos.accessories.vipa.commands.callbacks.IPollStepLister;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.operations.support.CommandFactory;
import io.mpos.accessories.vipa.commands.processing.upload.FileUploader;
import io.mpos.accessories.vipa.commands.processing.upload.WhitelistUploader;
import io.mpos.accessories.vipa.commands2.DateTimeCommand;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VipaSystemModule extends AbstractSystemModule {
    /**
     * Chain the information, initialization and upload paths add their handlers to; it is also
     * handed to the whitelist uploader.
     */
    VipaAccessoryHandlerChain handlerChain;
    /**
     * Command sender passed to every handler and command factory this module creates.
     */
    VipaCommandSender accessoryIo;
    /**
     * Single whitelist uploader shared by setConfiguration, setSoftware and setFirmware.
     */
    private WhitelistUploader commandProcessor;

    public VipaSystemModule(PaymentAccessory accessory, VipaAccessoryHandlerChain handlerChain, VipaCommandSender accessoryIo) {
        super(accessory);
        this.handlerChain = handlerChain;
        this.accessoryIo = accessoryIo;
        this.commandProcessor = new WhitelistUploader(handlerChain, new FileUploader(handlerChain, new CommandFactory(accessoryIo)), new CommandFactory(accessoryIo));
    }

    @Override
    public void getInformation(final SystemGetInformationListener listener) {
        // The handler is built with the listener and then added to the chain; unlike the
        // initialize path, these callbacks do not remove the handler from the chain.
        VipaAccessoryDetailsHandler p = new VipaAccessoryDetailsHandler(accessoryIo, new GenerateDetailsStep.Listener<DefaultAccessoryDetails>() {
            public void success(final DefaultAccessoryDetails accessoryInformation) {
                // The details carry no accessory type, so the accessory keeps the type it has.
                listener.success((VipaPaymentAccessory) mAccessory, accessoryInformation, AccessoryType.UNKNOWN);
            }

            public void failure(MposError error) {
                listener.failure((VipaPaymentAccessory) mAccessory, error);
            }
        });
        handlerChain.addHandler(p);
    }

    @Override
    public void getConfiguration(SystemGetConfigurationListener listener) {
        // Answers at once with an empty set, and the accessory is never asked for its
        // configuration.
        listener.success((VipaPaymentAccessory) mAccessory, Collections.emptySet());
    }

    @Override
    public void setConfiguration(List configFiles, final SystemSetConfigurationListener listener) {
        commandProcessor.uploadWhitelist(
                configFiles, new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object result) {
                        // A completed upload still reaches the listener's failure method, with
                        // ACCESSORY_REQUIRES_RESTART as the error. Callers can tell it from a real
                        // upload error only by that error type, and the listener's success method
                        // is never called on this path.
                        listener.failure((VipaPaymentAccessory) mAccessory,
                                new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_RESTART));
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.failure((VipaPaymentAccessory) mAccessory, error);
                    }
                }
        );
    }

    @Override
    public void setSoftware(List programFiles, final SystemSetSoftwareListener listener) {
        commandProcessor.uploadWhitelist(
                programFiles, new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object result) {
                        // Same as setConfiguration: a successful upload becomes a restart-required
                        // failure, which here also carries the uploaded program file list.
                        listener.failure((VipaPaymentAccessory) mAccessory, programFiles,
                                new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_RESTART));
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.failure((VipaPaymentAccessory) mAccessory, programFiles, error);
                    }
                }
        );
    }

    @Override
    public void setFirmware(List firmwareFiles, final SystemSetSoftwareListener listener) {
        // Firmware goes through the same whitelist upload as software, and it reports through the
        // same SystemSetSoftwareListener type.
        commandProcessor.uploadWhitelist(
                firmwareFiles, new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object result) {
                        listener.failure((VipaPaymentAccessory) mAccessory, firmwareFiles,
                                new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_RESTART));

                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.failure((VipaPaymentAccessory) mAccessory, firmwareFiles, error);
                    }
                }
        );
    }

    @Override
    public void restart(SystemRestartListener listener) {
    }

    @Override
    public void initialize(final SystemInitializeListener listener) {
        // First step is a poll handler whose callback has three outcomes, and each outcome removes
        // the poll handler from the chain before doing anything else.
        PollStep l = new PollStep(accessoryIo, new IPollStepLister() {
            @Override
            public void onSuccess(VipaHandler handler) {
                // The finished poll handler is removed before the date-time handler is added, so
                // only one initialization step sits in the chain at a time.
                handlerChain.removeHandler(handler);
                // after a successful poll, the accessory clock is set to the current date
                VipaOnlineAuthorisationHandler o = new VipaOnlineAuthorisationHandler(new DateTimeCommand(new Date()), accessoryIo, new StepListener() {
                    @Override
                    public void onSuccess(VipaHandler handler) {
                        // Initialization is reported successful only after both the poll and the
                        // clock update have succeeded.
                        handlerChain.removeHandler(handler);
                        listener.success(mAccessory);
                    }

                    @Override
                    public void onFailure(VipaHandler handler, MposError error) {
                        handlerChain.removeHandler(handler);
                        listener.failure(mAccessory, error);
                    }
                });
                // The Date in the clock command was taken when the poll reported success, not when
                // initialize was called.
                handlerChain.addHandler(o);
            }

            @Override
            public void onFailure(VipaHandler handler, MposError error) {
                handlerChain.removeHandler(handler);
                listener.failure(mAccessory, error);
            }

            @Override
            public void skip(VipaHandler handler) {
                handlerChain.removeHandler(handler);
                // A skipped poll ends initialization with ACCESSORY_REQUIRES_UPDATE, and the clock
                // is not set.
                listener.failure(mAccessory, new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE));
            }
        });
        // Only the poll handler is added here; the clock step is added from the poll's success
        // callback, so it enters the chain only after the poll has finished.
        handlerChain.addHandler(l);
    }
}
