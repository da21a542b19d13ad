package io.mpos.accessories.components.interaction;

/**
 * Enum of the different prompts that can be displayed to the consumer on an interaction.
 */
public enum InteractionPrompt {
    /**
     * A Builder made from prompt indexes leaves the prompt null rather than EMPTY.
     */
    EMPTY,
    AMOUNT,
    ENTER_TIP,
    ENTER_MOBILE_NUMBER,
    ENTER_TABLE_NUMBER,
    ENTER_AMOUNT,
    ENTER_TOTAL_AMOUNT
}
