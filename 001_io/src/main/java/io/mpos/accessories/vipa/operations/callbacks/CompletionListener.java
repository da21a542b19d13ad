package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.errors.MposError;

/**
 * Like StepListener, but success also delivers a result of type T.
 */
public interface CompletionListener<T> {
    void onSuccess(VipaHandler handler, T o);

    void onFailure(VipaHandler handler, MposError mposError);
}
