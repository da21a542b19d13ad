package io.mpos.localization.prompts;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.AskForMotoResultConfirmation;

/**
 * The prompt that asks the merchant to confirm a MOTO transaction's combined verification result.
 */
public class CombinedMotoResultMapper {

    /**
     * Any other value is shown as "data not checked".
     */
    public LocalizationPrompt map(AskForMotoResultConfirmation result) {
        switch (result) {
            case ALL_MATCH:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_ALL_MATCH;
            case CVV_MATCH_ONLY:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_CVV_MATCH_ONLY;
            case ADDRESS_MATCH_ONLY:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_ADDRESS_MATCH_ONLY;
            case NO_DATA_MATCHES:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_NO_DATA_MATCHES;
            case DATA_NOT_CHECKED:
            default:
                return LocalizationPrompt.ASK_FOR_MOTO_RESULT_CONFIRMATION_DATA_NOT_CHECKED;
        }
    }
}
