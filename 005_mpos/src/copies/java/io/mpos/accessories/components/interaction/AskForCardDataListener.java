package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Receives the result of a request for card data.
 */
public interface AskForCardDataListener {

    void success(final CardData cardData);

    /**
     * Reports a cancelled request; no error object is passed here.
     */
    void aborted();

    void failure(final MposError error);

}
