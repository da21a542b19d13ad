/*
 * A StepListener that can also end in a cancellation, reporting the handler and its CancelReason.
 */
package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;

public interface CancelStepListener extends StepListener {
    void onCancel(VipaHandler handler, AbstractCardProcessingModule.CancelReason cancelReason);
}
