/*
 * Connects the shared security-module interface to a VIPA accessory. Encryption activation is the
 * only method that talks to the device: the key files from the given AccessoryKeys go to a
 * whitelist uploader, which is built once in the constructor over the handler chain and command
 * sender. The uploader's callback decides what the encryption listener hears. Encryption
 * initialization answers success at once with an empty map and sends nothing to the device.
 */
package io.mpos.accessories.vipa.modules;

import io.mpos.accessories.vipa.VipaPaymentAccessory;
import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.operations.callbacks.ActionListener;
import io.mpos.accessories.vipa.operations.support.CommandFactory;
import io.mpos.accessories.vipa.commands.processing.upload.FileUploader;
import io.mpos.accessories.vipa.commands.processing.upload.WhitelistUploader;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import java.util.Collections;

public class VipaSecurityModule extends AbstractSecurityModule {

    /**
     * Uploader built in the constructor from the handler chain and command sender;
     * activateEncryption reuses this one instance on every call.
     */
    private WhitelistUploader whitelistUploader;

    public VipaSecurityModule(VipaPaymentAccessory accessory, VipaAccessoryHandlerChain handlerChain, VipaCommandSender accessoryIo) {
        super(accessory);
        // The FileUploader and the WhitelistUploader each get their own CommandFactory, and both
        // factories wrap the same command sender.
        whitelistUploader = new WhitelistUploader(handlerChain, new FileUploader(handlerChain, new CommandFactory(accessoryIo)), new CommandFactory(accessoryIo));
    }

    @Override
    public void getEncryptionStatus(EncryptionGetStatusListener listener) {
    }

    @Override
    public void initializeEncryption(EncryptionInitializeListener listener) {
        listener.success(mAccessory, Collections.<String, Object>emptyMap());
    }

    @Override
    public void activateEncryption(AccessoryKeys encryptionData, final EncryptionActivateListener listener) {
        // Activation is reported only from the uploader's callback. Success gives the accessory's
        // encryption details, with the update going on, and an upload error is passed on unchanged.
        whitelistUploader.uploadFiles(encryptionData.getKeyFiles(), new SuccessFailureListener() {
            @Override
            public void onSuccess(Object result) {
                // The cast needs mAccessory to be the VipaPaymentAccessory given to the
                // constructor, since that type supplies the encryption details.
                listener.success(mAccessory, ((VipaPaymentAccessory) mAccessory).getEncryptionDetails(), false);
            }

            @Override
            public void onFailure(MposError error) {
                listener.failure(mAccessory, error);
            }
        });
    }

    @Override
    public void startAuthenticationChallenge(byte[] challenge, GenericOperationSuccessFailureListener listener) {
    }

    @Override
    public void completeAuthenticationChallenge(byte[] data, GenericOperationSuccessFailureListener listener) {
    }

}
