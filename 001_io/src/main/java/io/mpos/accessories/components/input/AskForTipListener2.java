package io.mpos.accessories.components.input;

import io.mpos.errors.MposError;

import java.math.BigDecimal;

/**
 * The outcome of asking for a tip.
 */
public interface AskForTipListener2 {

    /**
     * @param amount the tip amount, or the total amount when asked for the total
     */
    void success(BigDecimal amount);

    void aborted();

    void failure(MposError error);
}
