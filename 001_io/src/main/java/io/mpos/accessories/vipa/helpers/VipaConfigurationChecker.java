/*
 * Verifies, one file at a time, that files read from a VIPA accessory hold the versions required
 * by a list of whitelist requirements. Each read is queued as a step on the handler chain. Its
 * callback removes the step and then either recurses to the next requirement or reports failure,
 * so reads never overlap. The listener gets success only after every non-excluded requirement has
 * passed, and the first mismatch or read error ends the run.
 */
package io.mpos.accessories.vipa.helpers;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.commands.FileReadStep;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.operations.callbacks.CompletionListener;
import io.mpos.accessories.vipa.operations.support.CommandFactory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Checks one after another if the files on a VIPA accessory have the version number associated with a
 * {@link WhitelistAccessoryRequirement}. Excluded files are skipped.
 */
public final class VipaConfigurationChecker {
    /**
     * Requirement names are matched exactly and case-sensitively against this set, and matching
     * files are never read from the accessory.
     */
    private static final Set<String> excludedFiles = Collections.singleton("cardapp.cfg");
    private CommandFactory accessoryIo;
    VipaAccessoryHandlerChain handlerChain;

    public VipaConfigurationChecker(VipaAccessoryHandlerChain handlerChain, CommandFactory accessoryIo) {
        this.handlerChain = handlerChain;
        this.accessoryIo = accessoryIo;
    }

    /**
     * Starts the run at the first requirement. A null list throws here, while an empty list
     * reports success at once with a null result.
     */
    public final void check(final List<WhitelistAccessoryRequirement> checks, final SuccessFailureListener listener) {
        checkNext(checks.iterator(), listener);
    }

    private void checkNext(final Iterator<WhitelistAccessoryRequirement> iterator, final SuccessFailureListener listener) {
        if (iterator.hasNext()) {
            final WhitelistAccessoryRequirement requirement = iterator.next();
            // The file to read is identified by the requirement's name, and its text content is
            // taken as the version.
            if (!excludedFiles.contains(requirement.getName())) {
                FileReadStep readStep = accessoryIo.createTextRequest((requirement.getName()), new CompletionListener<String>() {
                    @Override
                    public void onSuccess(VipaHandler handler, String version) {
                        // A null required version accepts any content. Otherwise the comparison
                        // ignores case, so a required "1.2A" matches a read "1.2a".
                        if (requirement.getVersion() == null || requirement.getVersion().equalsIgnoreCase(version)) {
                            // In every branch the finished read step is removed from the chain
                            // before the next step is queued or a result is reported.
                            handlerChain.removeHandler(handler);
                            checkNext(iterator, listener);
                        } else {
                            Log.i("VipaConfigurationChecker", "Version mismatch, expected: " + requirement.getVersion() + " got " + version);
                            handlerChain.removeHandler(handler);
                            // A mismatch stops the run, so the remaining requirements are not
                            // checked.
                            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE, "File " + requirement.getName() + " has mismatching version number"));
                        }
                    }

                    @Override
                    public void onFailure(VipaHandler handler, MposError error) {
                        handlerChain.removeHandler(handler);
                        listener.onFailure(error);
                    }
                });
                // Nothing more happens in this call. The run continues only from the callbacks
                // above.
                handlerChain.addHandler(readStep);
            } else {
                // excluded files are not checked, go on with the next one
                checkNext(iterator, listener);
            }
        } else {
            // Reached once the iterator is exhausted, meaning every non-excluded file matched.
            listener.onSuccess(null);
        }
    }

}
