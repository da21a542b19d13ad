package io.mpos.accessories.components.interaction;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;

/**
 * Prompts and text on the accessory's display. Every operation takes its own listener for that
 * call, unlike the deprecated tipping flow, which uses registered listeners. Use supportsComponent
 * on the accessory family to check which components a device supports before asking for them.
 */
public interface InteractionComponent extends AccessoryComponent {

    /**
     * This method shows the input prompt that allows the user to enter a numeric value.
     * The layout and behaviour can be configured with the provided parameters.
     *
     * @see AskForNumberInteractionParameters
     * @see InteractionPrompt
     * @see AskForNumberListener
     *
     * @param parameters   the interaction parameters including interaction prompting
     * @param listener callback to be called when operation completes
     */
    void askForNumber(AskForNumberInteractionParameters parameters, AskForNumberListener listener);

    /**
     * Asks for confirmation on the accessory.
     *
     * The parameters determine in what way and with which text the user is prompted.
     *
     * @param parameters the parameters for the confirmation request
     * @param listener   callback to be called when operation completes
     *
     * @see AskForConfirmationInteractionParameters
     * @see AskForConfirmationListener
     * @see ConfirmationKey
     */
    void askForConfirmation(AskForConfirmationInteractionParameters parameters, AskForConfirmationListener listener);

    /**
     * This method shows a custom text on the accessory's display.
     * @param text the lines of text to display.
     * @param listener the listener that will be notified about operation end.
     */
    void displayText(String[] text, GenericInteractionComponentListener listener);

    /**
     * Displays the currently set idle screen on the accessory.
     * @param listener the listener that will be notified about operation end.
     */
    void displayIdleScreen(GenericInteractionComponentListener listener);
}
