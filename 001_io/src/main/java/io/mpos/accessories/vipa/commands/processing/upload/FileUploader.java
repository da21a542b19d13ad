/*
 * Uploads a list of accessory files strictly one at a time by putting one file-upload step on the
 * shared handler chain and waiting for its callback before the next. uploadFiles creates one
 * iterator over the list, and that same iterator is captured by every step's listener.
 * uploadNextFile is called again from each success callback, so the list is walked through a chain
 * of callbacks rather than a loop. The first failure stops the walk and goes to the caller;
 * running out of files ends it with onSuccess(null).
 */
package io.mpos.accessories.vipa.commands.processing.upload;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.commands.FileUploadStep;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.operations.support.CommandFactory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import java.util.Iterator;
import java.util.List;

public final class FileUploader {
    VipaAccessoryHandlerChain chain;
    private CommandFactory commandFactory;

    public FileUploader(VipaAccessoryHandlerChain handlerChain, CommandFactory commandFactory) {
        this.chain = handlerChain;
        this.commandFactory = commandFactory;
    }

    /**
     * The overwrite flag is passed unchanged to every file's request.
     */
    public final void uploadFiles(boolean overwrite, final List<AccessoryFile> files, final SuccessFailureListener listener) {
        Iterator<AccessoryFile> iterator = files.iterator();
        uploadNextFile(overwrite, iterator, listener);
    }

    /**
     * Example with files A, B and C: A's step is added. A succeeds, so it is removed and B is
     * added. B fails, so B is removed, the caller gets the error, and C is never requested.
     */
    private void uploadNextFile(final boolean overwrite, final Iterator<AccessoryFile> iterator, final SuccessFailureListener listener) {
        if (iterator.hasNext()) {
            AccessoryFile accessoryFile = iterator.next();
            new StringBuilder("Uploading ").append(accessoryFile.getFilename());

            FileUploadStep fileUploadStep = commandFactory.createFileRequest(overwrite, accessoryFile, new StepListener() {
                @Override
                public final void onSuccess(VipaHandler vipaHandler) {
                    // Remove the finished step before adding the next one, so at most one upload
                    // step from this run is on the chain at a time.
                    chain.removeHandler(vipaHandler);
                    uploadNextFile(overwrite, iterator, listener);
                }

                @Override
                public final void onFailure(VipaHandler vipaHandler, MposError error) {
                    chain.removeHandler(vipaHandler);
                    listener.onFailure(error);
                }
            });
            chain.addHandler(fileUploadStep);
            return;
        }
        // Also reached right away for an empty list, so the caller still gets exactly one success
        // callback.
        listener.onSuccess(null);
    }
}
