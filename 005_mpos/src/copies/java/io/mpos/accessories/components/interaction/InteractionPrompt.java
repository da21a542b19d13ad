package io.mpos.accessories.components.interaction;

/**
 * Specifies the prompt displayed to the user during interaction flows.
 * <ul>
 * <li>EMPTY - default behavior: Empty screen or other non-specific screen</li>
 * <li>AMOUNT - default behavior: the screen shown when performing a transaction</li>
 * <li>ENTER_TIP - default behavior: Screen asking the user to input the new Tip</li>
 * <li>ENTER_MOBILE_NUMBER - default behavior: Screen asking the user to input a mobile number</li>
 * </ul>
 */
public enum InteractionPrompt {
    /**
     * Each constant's ordinal() follows this order, so inserting or reordering constants changes
     * the ordinals of the others.
     */
    EMPTY,
    AMOUNT,
    ENTER_TIP,
    ENTER_MOBILE_NUMBER,
    ENTER_TABLE_NUMBER,
    ENTER_AMOUNT,
    ENTER_TOTAL_AMOUNT,
    ENTER_ZIPCODE,
    ENTER_STREET;
}
