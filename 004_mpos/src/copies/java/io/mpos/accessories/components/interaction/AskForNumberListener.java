package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Callbacks for the outcome of asking for a number; success delivers the entered number as a
 * String, not a numeric type.
 */
public interface AskForNumberListener {

    /**
     * The success callback for asking for a number.
     *
     * @param number number that was entered
     */
    void success(String number);

    /**
     * The aborted callback for asking for a number.
     *
     * @param reason what caused abortion
     */
    void aborted(AbortReason reason);

    /**
     * The failure callback for asking for a number.
     *
     * @param error that occurred
     */
    void failure(MposError error);

}
