/*
 * Holds one VipaCommandSender and passes it to every step it creates, so callers can build file
 * upload, file read and session finish steps without supplying the sender. Each call returns a new
 * step, and the factory keeps no other state.
 */
package io.mpos.accessories.vipa.operations.support;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.commands.FileReadStep;
import io.mpos.accessories.vipa.commands.FileUploadStep;
import io.mpos.accessories.vipa.commands.FinishSessionStep;
import io.mpos.accessories.vipa.operations.callbacks.CompletionListener;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.shared.accessories.modules.AccessoryFile;

public final class CommandFactory {

    private VipaCommandSender encoder;

    public CommandFactory(VipaCommandSender encoder) {
        this.encoder = encoder;
    }

    /**
     * The intermediate flag, the file and the listener are passed unchanged to the new upload
     * step.
     */
    public final FileUploadStep createFileRequest(boolean isIntermediate, AccessoryFile file, StepListener listener) {
        return new FileUploadStep(encoder, isIntermediate, file, listener);
    }

    /**
     * The content string and the completion listener go to the read step together with the shared
     * sender.
     */
    public final FileReadStep createTextRequest(String content, CompletionListener completionListener) {
        return new FileReadStep(encoder, content, completionListener);
    }

    public final FinishSessionStep createAsciiRequest(StepListener listener) {
        return new FinishSessionStep(encoder, listener);
    }

}
