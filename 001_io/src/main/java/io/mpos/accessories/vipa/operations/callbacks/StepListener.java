package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.errors.MposError;

/**
 * Success or failure of one handler step; its implementations here remove that handler from the
 * chain in both cases.
 */
public interface StepListener {
    void onSuccess(VipaHandler handler);

    void onFailure(VipaHandler handler, MposError mposError);
}
