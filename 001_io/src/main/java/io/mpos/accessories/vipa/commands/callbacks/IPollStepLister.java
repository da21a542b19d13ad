package io.mpos.accessories.vipa.commands.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.operations.callbacks.ActionListener;

/**
 * Listener of the poll step. A skipped poll (the device asks for an update) arrives at skip.
 */
public interface IPollStepLister extends ActionListener {

    void skip(VipaHandler handler);

    @Override
    default void onSkip(VipaHandler handler) {
        skip(handler);
    }
}
