/*
 * Card reader of an accessory: readCard takes the built ReadCardParameters and reports the result
 * to its ReadCardListener.
 */
package io.mpos.accessories.components.card;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;

/**
 * The card reader of an accessory.
 */
public interface CardComponent extends AccessoryComponent {

    void readCard(ReadCardParameters parameters, ReadCardListener listener);
}
