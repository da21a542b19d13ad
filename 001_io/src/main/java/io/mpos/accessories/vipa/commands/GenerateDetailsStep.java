package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.operations.callbacks.CompletionListener;
import io.mpos.errors.MposError;

/**
 * Outcome of a step that generates details from the device, such as VipaAccessoryDetailsHandler.
 */
public final class GenerateDetailsStep {

    private GenerateDetailsStep() {
    }

    /**
     * Receives the generated details, or the error of the step. The handler itself is not passed
     * on.
     */
    public interface Listener<T> extends CompletionListener<T> {

        void success(T details);

        void failure(MposError error);

        @Override
        default void onSuccess(VipaHandler handler, T details) {
            success(details);
        }

        @Override
        default void onFailure(VipaHandler handler, MposError error) {
            failure(error);
        }
    }
}
