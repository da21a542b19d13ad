package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Passed to InteractionComponent.askForConfirmation. Success, aborted and failure are the three
 * outcomes the prompt can report.
 */
public interface AskForConfirmationListener {

    /**
     * This callback is called when the confirmation input component has completed prompting
     * the user and has a response.
     *
     * @param confirmationKey the either accepted or declined key.
     */
    void success(ConfirmationKey confirmationKey);

    /**
     * This callback is called when the confirmation input component has been aborted before
     * the user could confirm or decline.
     */
    void aborted();

    /**
     * This callback is called if the confirmation input component failed.
     *
     * @param mposError the error that occurred
     */
    void failure(MposError mposError);
}
