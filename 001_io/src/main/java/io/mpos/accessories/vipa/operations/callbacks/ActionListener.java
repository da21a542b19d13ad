/*
 * Callbacks for a handler step that ends in success, is skipped, or fails with an error.
 */
package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.errors.MposError;

public interface ActionListener {
    void onSuccess(VipaHandler handler);

    void onSkip(VipaHandler handler);

    void onFailure(VipaHandler handler, MposError mposError);
}
