/*
 * Receives a number prompt's outcome: the entered number as a String, an abort, or an MposError.
 */
package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

public interface AskForNumberListener {

    void success(String number);

    void aborted();

    void failure(MposError mposError);
}
