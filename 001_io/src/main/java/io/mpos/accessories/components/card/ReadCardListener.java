package io.mpos.accessories.components.card;

import io.mpos.errors.MposError;
import io.mpos.transactions.CardDetails;

/**
 * The outcome of reading a card.
 */
public interface ReadCardListener {

    void success(CardDetails cardDetails);

    void aborted();

    void failure(MposError error);
}
