package io.mpos.accessories.components.input;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;

/**
 * Offers means for asking the user to input tips to the given transaction
 */
public interface TippingAccessoryComponent extends AccessoryComponent {

    /**
     * Prompt the shopper to input the tip
     * The result is notified on the listener
     */
    void askForTip(final AskForTipParameters parameters,
                   final AskForTipListener2 listener);
}
