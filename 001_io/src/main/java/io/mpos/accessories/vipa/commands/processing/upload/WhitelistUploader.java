/*
 * Converts whitelist requirements into accessory files, uploads them through FileUploader without
 * overwriting, then sends a finish-session step on the same handler chain. The caller's listener
 * gets onSuccess(true) only after every upload and the finish step have succeeded. An error from
 * either phase is passed on unchanged. The finish step is never sent after an upload failure.
 */
package io.mpos.accessories.vipa.commands.processing.upload;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.commands.FinishSessionStep;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.operations.support.CommandFactory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.LinkedList;
import java.util.List;

public final class WhitelistUploader {
    VipaAccessoryHandlerChain chain;
    CommandFactory commandFactory;
    private FileUploader fileUploader;

    public WhitelistUploader(VipaAccessoryHandlerChain vipaAccessoryHandlerChain, FileUploader fileUploader, CommandFactory commandFactory) {
        this.chain = vipaAccessoryHandlerChain;
        this.fileUploader = fileUploader;
        this.commandFactory = commandFactory;
    }

    /**
     * Each requirement becomes one file from its name and data, kept in list order. An empty list
     * uploads nothing and goes straight to the finish step.
     */
    public final void uploadWhitelist(List<WhitelistAccessoryRequirement> requirements, SuccessFailureListener listener) {
        List<AccessoryFile> files = new LinkedList<AccessoryFile>();
        for (WhitelistAccessoryRequirement requirement : requirements) {
            files.add(new AccessoryFile(requirement.getName(), requirement.getData()));
        }
        uploadFiles(files, listener);
    }

    public final void uploadFiles(List<AccessoryFile> files, final SuccessFailureListener listener) {
        // false is the overwrite flag, so files are uploaded with overwrite off.
        fileUploader.uploadFiles(false, files, new SuccessFailureListener() {
            @Override
            public final void onSuccess(Object object) {
                // Built only after all uploads succeeded, so the session is finished once at the
                // end rather than per file.
                FinishSessionStep finishSession = commandFactory.createAsciiRequest(new StepListener() {
                    @Override
                    public final void onSuccess(VipaHandler handler) {
                        // The step is removed from the chain before the caller hears the result,
                        // in both the success and the failure callback.
                        chain.removeHandler(handler);
                        listener.onSuccess(true);
                    }

                    @Override
                    public final void onFailure(VipaHandler handler, MposError error) {
                        chain.removeHandler(handler);
                        listener.onFailure(error);
                    }
                });
                chain.addHandler(finishSession);
            }

            @Override
            public final void onFailure(MposError mposError) {
                // An upload failure skips the finish step; the handler of the failed upload was
                // already removed by FileUploader.
                listener.onFailure(mposError);
            }
        });
    }
}
