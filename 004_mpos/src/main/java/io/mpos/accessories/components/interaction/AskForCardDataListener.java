package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Callbacks for the outcome of asking for card data: success with the data, aborted with a reason,
 * or failure with an error.
 */
public interface AskForCardDataListener {

    /**
     * The success callback for asking for card data.
     *
     * @param cardData card data
     */
    void success(CardData cardData);

    /**
     * The aborted callback for asking for card data.
     *
     * @param reason what caused abortion
     */
    void aborted(AbortReason reason);

    /**
     * The failure callback for asking for card data.
     *
     * @param error that occurred
     */
    void failure(MposError error);

}
